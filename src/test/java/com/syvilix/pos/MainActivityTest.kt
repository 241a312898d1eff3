/*
 * Drives the printer bridge through the same object the WebView gives the page, with Robolectric
 * shadows acting as the printers. Each test builds USB or Bluetooth devices through the helpers at
 * the bottom, grants or withholds Bluetooth permissions, then calls list, connect or write and
 * compares the JSON strings they return. Bytes that reach a printer are read back from the shadow
 * of the connection the bridge holds, which is found by reflection on its private fields. A fresh
 * activity and bridge are built before every test.
 */
package com.syvilix.pos

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.random.Random

/** The printer bridge as the page reaches it, with Robolectric's shadows as the printers. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var activity: Activity
    private lateinit var webView: WebView
    private lateinit var printer: SyvilixPrinter
    private lateinit var usb: UsbManager
    private lateinit var adapter: BluetoothAdapter

    /**
     * setup() takes the activity through create, start and resume, so onCreate has already
     * registered the bridge and loaded the page.
     */
    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity passes the WebView straight to setContentView, so it is the first child of
        // the content frame.
        webView = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        // This is the instance registered under BRIDGE_NAME, so the tests call exactly the object
        // that the page reaches.
        printer = shadowOf(webView).getJavascriptInterface(SyvilixPrinter.BRIDGE_NAME) as SyvilixPrinter
        usb = activity.getSystemService(Context.USB_SERVICE) as UsbManager
        adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
    }

    @Test
    fun startShowsThePointOfSaleWithTheBridge() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(MainActivity.POS_URL, shadowOf(webView).lastLoadedUrl)
        // The expected list is the branch for API level S and later, so this assertion holds only
        // when Robolectric runs at S or above.
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList(),
        )
        assertEquals("android", printer.platform())
        assertEquals("1.2.5", printer.version())
        printer.log("info", "ticket 7")
        // The bridge logs under the tag SyvilixPrinter, with the level in brackets before the
        // message.
        assertEquals("[info] ticket 7", ShadowLog.getLogsForTag("SyvilixPrinter").last().msg)
    }

    @Test
    fun listWithoutBluetoothPermissionsHoldsOnlyUsbPrinters() {
        usbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER)
        // The hub-class device is attached but must not be listed, and the bonded Bluetooth
        // printer is left out because no permission was granted.
        usbDevice("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_HUB)
        bluetoothDevice("00:11:22:33:44:55", "BT Printer", BluetoothDevice.DEVICE_TYPE_CLASSIC)
        assertEquals(
            """[{"id":"usb:\/dev\/bus\/usb\/001\/002","name":"TM-T20 (1208:3605)","transport":"usb"}]""",
            printer.list(),
        )
    }

    @Test
    fun listHoldsBondedAndScannedBluetoothPrintersOnceEach() {
        grantBluetooth()
        val bonded = bluetoothDevice("00:11:22:33:44:55", "BT Printer", BluetoothDevice.DEVICE_TYPE_CLASSIC)
        val unnamed = bluetoothDevice("00:11:22:33:44:56", null, BluetoothDevice.DEVICE_TYPE_CLASSIC)
        // This bonded device has no name and never shows up in a scan, so it is missing from the
        // expected list.
        bluetoothDevice("00:11:22:33:44:58", null, BluetoothDevice.DEVICE_TYPE_CLASSIC)
        val scanned = adapter.getRemoteDevice("00:11:22:33:44:57")
        shadowOf(scanned).setName("BLE Printer")
        // The bonded printer is scanned as well, so the assertion also checks that it appears only
        // once.
        for (device in listOf(bonded, scanned)) {
            shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0))
        }
        // A device first seen without a name is listed once a scan record names it.
        val kiosk = ScanRecord.parseFromBytes(byteArrayOf(6, 0x09) + "Kiosk".toByteArray())
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(unnamed, kiosk, -50, 0))
        val listed = JSONArray(printer.list())
        assertEquals(
            listOf("00:11:22:33:44:55" to "BT Printer", "00:11:22:33:44:56" to "Kiosk", "00:11:22:33:44:57" to "BLE Printer"),
            (0 until listed.length()).map { listed.getJSONObject(it).let { p -> p.getString("id") to p.getString("name") } }
                .sortedBy { it.first },
        )
    }

    @Test
    fun usbPrinterConnectsAndReceivesTheTicketInSlices() {
        usbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER)
        val answer = JSONObject(printer.connect("usb:/dev/bus/usb/001/002"))
        assertEquals("usb", answer.getString("transport"))
        assertTrue(answer.getBoolean("ok"))
        // A seeded Random gives the same 10000 bytes on every run, so a failure can be repeated.
        val ticket = Random(1).nextBytes(10000)
        // The read runs on another thread while write runs on this one. readNBytes blocks until
        // all 10000 bytes have arrived, so the whole ticket is collected whatever slice size the
        // bridge uses.
        val received = Executors.newSingleThreadExecutor().submit<ByteArray> {
            usbOutput().readNBytes(ticket.size)
        }
        assertEquals("""{"ok":true}""", printer.write(base64(ticket)))
        assertArrayEquals(ticket, received.get())
    }

    @Test
    fun bluetoothClassicPrinterConnectsOverRfcommAndPrints() {
        grantBluetooth()
        bluetoothDevice("00:11:22:33:44:55", "BT Printer", BluetoothDevice.DEVICE_TYPE_CLASSIC)
        assertEquals(
            """{"ok":true,"name":"BT Printer","transport":"bluetooth"}""",
            printer.connect("00:11:22:33:44:55"),
        )
        val ticket = "Total 12,50\n".toByteArray()
        assertEquals("""{"ok":true}""", printer.write(base64(ticket)))
        // The socket's output sink is the far end of what the bridge wrote to its held socket.
        assertArrayEquals(ticket, shadowOf(held<BluetoothSocket>("socket")).outputStreamSink.readNBytes(ticket.size))
    }

    @Test
    fun blePrinterConnectsOverGattAndPrintsInChunks() {
        grantBluetooth()
        val device = bluetoothDevice("00:11:22:33:44:55", "BLE Printer", BluetoothDevice.DEVICE_TYPE_LE)
        val service = BluetoothGattService(
            UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455"), BluetoothGattService.SERVICE_TYPE_PRIMARY,
        )
        // Both characteristics get random UUIDs, so only their properties tell the read-only one
        // from the writable one.
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_READ, 0))
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        var gatt: BluetoothGatt? = null
        // The interceptor runs when the bridge opens GATT. It keeps the gatt for the final check,
        // offers the service for discovery, and reports the connection from a separate thread, so
        // the state change arrives after the interceptor has returned.
        shadowOf(device).setGattConnectionInterceptor { g ->
            gatt = g
            shadowOf(g).addDiscoverableService(service)
            thread { shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED) }
        }
        assertEquals(
            """{"ok":true,"name":"BLE Printer","transport":"bluetooth"}""",
            printer.connect("00:11:22:33:44:55"),
        )
        // The 512-byte MTU gives 180-byte chunks: 180, 180 and the last 40.
        val ticket = Random(2).nextBytes(400)
        assertEquals("""{"ok":true}""", printer.write(base64(ticket)))
        // latestWrittenBytes keeps only the last write, so only the final 40-byte chunk, bytes 360
        // to 399, can be compared.
        assertArrayEquals(ticket.copyOfRange(360, 400), shadowOf(gatt).latestWrittenBytes)
    }

    @Test
    fun connectRefusesADetachedUsbPrinterAndBluetoothWithoutPermissions() {
        // No USB device was added at this path, so connect fails before any connection is opened.
        assertEquals(
            """{"ok":false,"error":"Impresora USB desconectada."}""",
            printer.connect("usb:/dev/bus/usb/001/009"),
        )
        bluetoothDevice("00:11:22:33:44:55", "BT Printer", BluetoothDevice.DEVICE_TYPE_CLASSIC)
        // The device is bonded but the permissions were never granted.
        assertEquals(
            """{"ok":false,"error":"Faltan permisos de Bluetooth."}""",
            printer.connect("00:11:22:33:44:55"),
        )
    }

    @Test
    fun writeRefusesEmptyDataAndWithoutAPrinter() {
        // The empty payload is refused before the bridge checks for a printer. The second call
        // fails because no connect came before it.
        assertEquals("""{"ok":false,"error":"No hay nada que imprimir."}""", printer.write(""))
        assertEquals(
            """{"ok":false,"error":"Conecta una impresora en «Esta terminal imprime»."}""",
            printer.write(base64("hola".toByteArray())),
        )
    }

    @Test
    fun writeAfterDisconnectReconnectsToTheLastPrinter() {
        usbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER)
        printer.connect("usb:/dev/bus/usb/001/002")
        printer.disconnect()
        val ticket = "Gracias\n".toByteArray()
        // The read-back goes through the usbConnection field, so this passes only if write opened
        // a new connection there after disconnect.
        assertEquals("""{"ok":true}""", printer.write(base64(ticket)))
        assertArrayEquals(ticket, usbOutput().readNBytes(ticket.size))
    }

    /**
     * The page sends tickets as Base64 text, so the tests encode them the same way.
     */
    private fun base64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    private fun grantBluetooth() = shadowOf(activity.application)
        .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    /** A USB device of one interface of the given class, with one bulk OUT endpoint. */
    private fun usbDevice(name: String, interfaceClass: Int) {
        // The single endpoint has address 0x01 with bulk transfer and a 64-byte packet size.
        val usbInterface = UsbInterface(0, 0, null, interfaceClass, 0, 0)
        usbInterface.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val configuration = UsbConfiguration(1, null, 0, 0)
        configuration.setInterfaces(arrayOf(usbInterface))
        val device = UsbDevice.Builder(
            name, 1208, 3605, 0, 0, 0, "Epson", "TM-T20", "1.0", arrayOf(configuration), null,
            false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "0"
        })
        // The true flag grants this app permission to the device, so connect does not stop at a
        // USB permission request.
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
    }

    /**
     * Reads what the bridge has sent over its current USB connection.
     */
    private fun usbOutput() = shadowOf(held<UsbDeviceConnection>("usbConnection")).outgoingDataStream

    /** The connection that the bridge holds, whose shadow is the printer's end. */
    private inline fun <reified T> held(field: String) =
        SyvilixPrinter::class.java.getDeclaredField(field).apply { isAccessible = true }.get(printer) as T

    private fun bluetoothDevice(address: String, name: String?, type: Int): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setType(type)
        // The new device is added to the current bonded set, so devices bonded earlier in the same
        // test stay bonded.
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
        return device
    }
}
