/*
 * Stand-in for an EPD device, for Robolectric only: a device is not rebuilt here. It advertises as
 * the device does, serves service FEA0 with CTRL FEA1 and its CCCD through ShadowBluetoothGatt,
 * reads each frame written to CTRL, keeps what it is sent and answers on the notify path, each
 * answer computed from what it keeps. Compiled with the tests only.
 */
package cn.talteno.provision

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import cn.talteno.provision.EpdProtocol as P
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.UUID

class StandInEpdDevice(
    val did: String = "A1B2",
    val battMv: Int = 3700,
    /** The WiFi networks the device can see: SSID to password. */
    private val networks: Map<String, String> = emptyMap(),
    address: String = "C0:FF:EE:00:00:01",
    /** The largest MTU the device accepts; longer answers go out in chunks. */
    private val maxMtu: Int = 64,
) {
    val name = "EPD-$did"
    var ssid: String? = null
    var server: String? = null
    var factoryKey: String? = null
    var epochSeconds = 0L
    var tzMinutes = 0

    private val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
    private val device = adapter.getRemoteDevice(address)
    private val main = Handler(Looper.getMainLooper())
    private var frameMax = 20
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private lateinit var ctrl: BluetoothGattCharacteristic

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor(::accept)
    }

    /** Turns the phone's Bluetooth on and advertises once: to a running scan, and to each scan started later. */
    fun advertise(rssi: Int = -60) {
        adapter.enable()
        val msd = ByteArray(14)
        msd[0] = P.ADV_MAGIC0.toByte(); msd[1] = P.ADV_MAGIC1.toByte()
        msd[7] = (if (ssid == null) 1 else 0).toByte()
        msd[8] = battMv.toByte(); msd[9] = (battMv shr 8).toByte()
        did.toByteArray(Charsets.US_ASCII).copyInto(msd, 10)
        val n = name.toByteArray()
        val adv = byteArrayOf(2, 0x01, 0x06, (n.size + 1).toByte(), 0x09) + n +
            byteArrayOf((msd.size + 3).toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()) + msd
        val result = ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    private fun accept(g: BluetoothGatt) {
        val svc = BluetoothGattService(UUID.fromString(P.UUID_SVC), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        ctrl = BluetoothGattCharacteristic(UUID.fromString(P.UUID_CTRL),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        ctrl.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            BluetoothGattDescriptor.PERMISSION_WRITE))
        svc.addCharacteristic(ctrl)
        val sg = shadowOf(g)
        sg.addDiscoverableService(svc)
        sg.allowCharacteristicNotification(ctrl)
        val cb = sg.gattCallback
        app = cb
        gatt = g
        // Sits between the shadow and the app's callback to negotiate the MTU and read each write.
        sg.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
                cb.onConnectionStateChange(g, status, newState)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                val agreed = minOf(mtu, maxMtu)
                frameMax = agreed - 3
                cb.onMtuChanged(g, agreed, status)
            }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = cb.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                cb.onDescriptorWrite(g, d, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                handle(sg.latestWrittenBytes)
                cb.onCharacteristicWrite(g, c, status)
            }
        })
        main.post { cb.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }
    }

    private fun handle(f: ByteArray) {
        val op = f[0].toInt() and 0xFF
        when (op) {
            P.CMD_GET_INFO -> sendJson(P.RSP_INFO, JSONObject().put("name", name).put("did", did)
                .put("batt_mv", battMv).put("provisioned", ssid != null))
            P.CMD_CONFIG_GET -> sendJson(P.RSP_CFG, JSONObject().put("ssid", ssid ?: "").put("server", server ?: "")
                .put("tz", tzMinutes).put("epoch", epochSeconds).put("factory_key", factoryKey != null))
            P.CMD_WIFI_SET -> answer(op, wifiSet(f))
            P.CMD_SERVER_SET -> answer(op, lengthPrefixed(f, 95)?.let { server = it; 0 } ?: P.ERR_BAD_ARG)
            P.CMD_FACTORY_KEY_SET -> answer(op, lengthPrefixed(f, 63)?.let { factoryKey = it; 0 } ?: P.ERR_BAD_ARG)
            P.CMD_SERVER_CLEAR -> { server = null; answer(op, 0) }
            P.CMD_TIME_SET -> answer(op, if (f.size != 11) P.ERR_BAD_ARG else {
                epochSeconds = le(f, 1, 8); tzMinutes = le(f, 9, 2).toInt().toShort().toInt(); 0
            })
            P.CMD_LINK_TEST -> answer(op, linkCode())
            P.CMD_FACTORY_RESET -> { ssid = null; server = null; factoryKey = null; answer(op, 0) }
            P.CMD_REBOOT -> {
                answer(op, 0)
                val g = gatt ?: return
                main.post { app?.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED) }
            }
            P.CMD_PING -> answer(op, 0)
            else -> answer(op, P.ERR_BAD_ARG)
        }
    }

    /** WIFI_SET: joins the network it can see with the password sent, then registers with the saved server. */
    private fun wifiSet(f: ByteArray): Int {
        val sl = f[1].toInt() and 0xFF
        val pl = f[2 + sl].toInt() and 0xFF
        if (f.size != 3 + sl + pl + 4) return P.ERR_BAD_ARG
        val s = String(f, 2, sl)
        val p = String(f, 3 + sl, pl)
        val wifiOnly = f[3 + sl + pl].toInt() != 0
        tzMinutes = le(f, 4 + sl + pl, 2).toInt().toShort().toInt()
        val code = when {
            s.isEmpty() -> 0x15
            s !in networks -> 0x19
            networks[s]!!.isNotEmpty() && p.isEmpty() -> 0x16
            networks[s] != p -> 0x18
            wifiOnly -> 0
            server == null -> 0x24
            linkCode() != 0 -> 0x21
            else -> 0
        }
        if (code == 0) ssid = s
        return code
    }

    /** Really tries the saved server's host and port. */
    private fun linkCode(): Int {
        val url = server ?: return P.ERR_NO_CONFIG
        val uri = try { URI(if ("://" in url) url else "http://$url") } catch (_: Exception) { return P.ERR_BAD_ARG }
        val host = uri.host ?: return P.ERR_BAD_ARG
        val port = if (uri.port > 0) uri.port else if (uri.scheme == "https") 443 else 80
        return try {
            Socket().use { it.connect(InetSocketAddress(host, port), 1000) }
            0
        } catch (_: IOException) {
            P.ERR_UNREACH
        }
    }

    private fun lengthPrefixed(f: ByteArray, max: Int): String? {
        val n = if (f.size > 1) f[1].toInt() and 0xFF else 0
        return if (n in 1..max && f.size == 2 + n) String(f, 2, n) else null
    }

    private fun le(f: ByteArray, from: Int, count: Int): Long =
        (0 until count).fold(0L) { v, k -> v or ((f[from + k].toLong() and 0xFF) shl (8 * k)) }

    private fun answer(op: Int, code: Int) =
        notify(if (code == 0) byteArrayOf(P.RSP_OK.toByte(), op.toByte()) else byteArrayOf(P.RSP_ERR.toByte(), op.toByte(), code.toByte()))

    private fun sendJson(type: Int, json: JSONObject) {
        val b = json.toString().toByteArray()
        if (b.size + 1 <= frameMax) return notify(byteArrayOf(type.toByte()) + b)
        val per = frameMax - 3
        val total = (b.size + per - 1) / per
        for (seq in 0 until total) {
            notify(byteArrayOf(type.toByte(), seq.toByte(), total.toByte()) + b.copyOfRange(seq * per, minOf(b.size, (seq + 1) * per)))
        }
    }

    /** Sends one raw frame to the phone on the notify path. */
    fun notify(frame: ByteArray) {
        app?.onCharacteristicChanged(gatt ?: return, ctrl, frame)
    }
}
