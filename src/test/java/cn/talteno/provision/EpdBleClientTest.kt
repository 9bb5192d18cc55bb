/*
 * Tests EpdBleClient under Robolectric, with a listener that records answers, errors and the
 * latest device list. connected() grants permissions, lets a StandInEpdDevice advertise, connects
 * to its address and idles the main looper, so the posted callbacks run before any assertion. The
 * tests cover how chunked notifications are joined, the one-write-at-a-time queue and how failed
 * or rejected writes are reported. They also cover which advertisements are kept by a scan and how
 * their payload is read, and the messages given when Bluetooth is off, permissions are missing or
 * no device is connected.
 */
package cn.talteno.provision

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import cn.talteno.provision.EpdProtocol.Rsp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EpdBleClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val client = EpdBleClient(app)
    private val rsps = mutableListOf<Rsp>()
    private val errors = mutableListOf<String>()
    private var found = emptyList<EpdBleClient.FoundDevice>()

    /**
     * JUnit makes a new instance for each test, so these lists start empty in every test.
     */
    init {
        client.listener = object : EpdBleClient.Listener {
            override fun onScanResult(devices: List<EpdBleClient.FoundDevice>) { found = devices }
            override fun onConnected(name: String) {}
            override fun onDisconnected() {}
            override fun onRsp(rsp: Rsp) { rsps += rsp }
            override fun onError(msg: String) { errors += msg }
            override fun onLog(msg: String) {}
        }
    }

    /**
     * Callbacks that the client posts to the main looper run only here; an assertion made before
     * idle() sees the state from before delivery.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun grant() = shadowOf(app).grantPermissions(*client.requiredPermissions())
    /**
     * Takes Ints so bytes above 0x7F can be written plainly; toByte keeps the low 8 bits, so 0x88
     * is stored as −120.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    private fun connected(): StandInEpdDevice {
        grant()
        val device = StandInEpdDevice()
        device.advertise()
        client.connect("C0:FF:EE:00:00:01")
        idle()
        assertTrue(client.isConnected())
        return device
    }

    @Test
    fun chunksAreJoinedPerMessage() {
        val device = connected()
        // Chunk frames are laid out as [type, seq, total, data…]; in the first case seq 1 arrives
        // before seq 0 and still yields "ab", so pieces are ordered by seq, not by arrival.
        fun feed(vararg frames: ByteArray) { frames.forEach(device::notify); idle() }
        // out of order
        feed(bytes(0x88, 1, 2, 'b'.code), bytes(0x88, 0, 2, 'a'.code))
        assertEquals(listOf(Rsp.Json(0x88, "ab")), rsps)
        // a repeated seq keeps the first piece and does not count twice; bad total or seq is dropped
        rsps.clear()
        // Trace: seq 0 'a' is kept, seq 0 'X' is a repeat and is ignored, total 0 and seq 5 (not
        // below total 3) are dropped, and seq 1 'b' is kept, so only 2 of 3 pieces are held and no
        // message is out yet.
        feed(bytes(0x88, 0, 3, 'a'.code), bytes(0x88, 0, 3, 'X'.code), bytes(0x88, 0, 0, 'z'.code),
            bytes(0x88, 5, 3, 'z'.code), bytes(0x88, 1, 3, 'b'.code))
        assertEquals(emptyList<Rsp>(), rsps)
        feed(bytes(0x88, 2, 3, 'c'.code))
        assertEquals(listOf(Rsp.Json(0x88, "abc")), rsps)
        // after a whole message the buffer starts anew; other frames pass through
        rsps.clear()
        // The 0x80 ack is delivered at once while the chunked message still waits for seq 0, so it
        // comes first in the list.
        feed(bytes(0x88, 1, 2, 'd'.code), bytes(0x80, 0x41), bytes(0x88, 0, 2, 'c'.code))
        assertEquals(listOf(Rsp.Ack(0x41, null), Rsp.Json(0x88, "cd")), rsps)
    }

    @Test
    fun writesGoOutOneAtATime() {
        connected()
        // The real callback is kept as device, and the test installs its own callback, which
        // records each write's first byte (the opcode) and holds back the completion, so the
        // client still sees its write as in flight.
        val gatt = shadowOf(adapter.getRemoteDevice("C0:FF:EE:00:00:01")).bluetoothGatts.last()
        val sg = shadowOf(gatt)
        val device = sg.gattCallback
        val written = mutableListOf<Int>()
        val pending = mutableListOf<(Int) -> Unit>()
        sg.setGattCallback(object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                written += sg.latestWrittenBytes[0].toInt()
                pending += { s -> device.onCharacteristicWrite(g, c, s) }
            }
        })
        client.send(EpdProtocol.buildSimple(EpdProtocol.CMD_PING))
        client.send(EpdProtocol.buildSimple(EpdProtocol.CMD_CONFIG_GET))
        // The second frame stays queued until the first write completes.
        assertEquals(listOf(EpdProtocol.CMD_PING), written)
        pending.removeAt(0)(BluetoothGatt.GATT_SUCCESS)
        assertEquals(listOf(EpdProtocol.CMD_PING, EpdProtocol.CMD_CONFIG_GET), written)

        // a failed write, completed on a binder thread, is reported on the main thread
        Thread { pending.removeAt(0)(BluetoothGatt.GATT_FAILURE) }.apply { start(); join() }
        // The completion ran on another thread, so no error is seen until the main looper runs;
        // GATT_FAILURE is 257, the number in the message.
        assertEquals(emptyList<String>(), errors)
        idle()
        assertEquals(listOf("写入失败（GATT 257）"), errors)

        // a rejected write does not stall the queue
        errors.clear()
        // The client's write call now returns an error code for the PING; the client reports the
        // rejection and still sends the GET_INFO that follows.
        sg.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN)
        client.send(EpdProtocol.buildSimple(EpdProtocol.CMD_PING))
        sg.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
        client.send(EpdProtocol.buildSimple(EpdProtocol.CMD_GET_INFO))
        idle()
        assertEquals("写入被拒绝，请稍后重试", errors.single())
        assertEquals(EpdProtocol.CMD_GET_INFO, written.last())
    }

    @Test
    fun scanKeepsEpdDevicesAndReadsTheirPayload() {
        grant()
        adapter.enable()
        client.startScan()
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        fun adv(address: String, name: String, msd: ByteArray?, rssi: Int = -50) {
            val n = name.toByteArray()
            // Builds a raw advertisement: a complete-local-name AD (type 0x09), or only a flags AD
            // when the name is empty, then an optional manufacturer-data AD (type 0xFF) with the
            // bytes 0x34 0x12 ahead of the payload.
            var rec = if (n.isEmpty()) bytes(2, 1, 6) else byteArrayOf((n.size + 1).toByte(), 0x09) + n
            if (msd != null) rec += byteArrayOf((msd.size + 3).toByte(), 0xFF.toByte(), 0x34, 0x12) + msd
            val r = ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(rec), rssi, 0)
            scanner.scanCallbacks.forEach { it.onScanResult(1, r) }
        }
        // Read as the expected values show: byte 7 becomes the fifth FoundDevice field (1), bytes
        // 8–9 are little-endian 0x0E74 = 3700 mV, and bytes 10–13 are the ASCII DID "K7Q2".
        val full = bytes(0xE1, 0xD4, 0, 0, 0, 0, 0, 1, 0x74, 0x0E, 'K'.code, '7'.code, 'Q'.code, '2'.code)
        // Its first two bytes differ from those in full, and "Phone" does not appear in the
        // result.
        adv("00:00:00:00:00:01", "Phone", bytes(0x01, 0x02, 0, 0, 0, 0, 0, 1, 0x74, 0x0E))
        // No name, so the expected entry carries the fallback name "EPD-设备".
        adv("00:00:00:00:00:02", "", full)
        // No manufacturer data: kept by its name, with an empty DID and zero numbers.
        adv("00:00:00:00:00:03", "EPD-9", null)
        // Ten bytes are enough for the flag and battery but not the DID; at nine bytes (next line)
        // every payload field reads as zero.
        adv("00:00:00:00:00:04", "x", full.copyOf(10))
        adv("00:00:00:00:00:05", "y", full.copyOf(9))
        // The same address again only updates its RSSI to −30; the expected list holds one entry
        // for it.
        adv("00:00:00:00:00:02", "", full, rssi = -30)
        idle()
        assertEquals(listOf(
            EpdBleClient.FoundDevice("EPD-设备", "00:00:00:00:00:02", -30, "K7Q2", 1, 3700),
            EpdBleClient.FoundDevice("EPD-9", "00:00:00:00:00:03", -50, "", 0, 0),
            EpdBleClient.FoundDevice("x", "00:00:00:00:00:04", -50, "", 1, 3700),
            EpdBleClient.FoundDevice("y", "00:00:00:00:00:05", -50, "", 0, 0),
        ), found)
    }

    @Test
    fun errorPaths() {
        // Trace of the expected errors: a scan with Bluetooth off, then a scan and a connect
        // without granted permissions, then a send with no link, which also returns false.
        client.startScan()
        adapter.enable()
        client.startScan()
        client.connect("C0:FF:EE:00:00:01")
        assertFalse(client.send(EpdProtocol.buildSimple(EpdProtocol.CMD_PING)))
        assertEquals(listOf("蓝牙未开启，请先打开手机蓝牙", "缺少蓝牙权限", "缺少蓝牙权限", "未连接设备"), errors)
        assertFalse(client.isScanning())
    }
}
