/*
 * Finds EPD provisioning devices over BLE, connects to one, turns on notifications for the control
 * characteristic and sends it commands one at a time, turning the device's notifications into
 * parsed responses. A scan keeps an advertisement if its name has the EPD prefix or its
 * manufacturer data starts with a two-byte marker; results are keyed by address and always
 * reported as a whole list. After connect() the GATT callbacks run in this order: connection, MTU
 * request, service discovery, then the CCCD write. The shared writeQueue and writeBusy fields only
 * let queued send() data out once that chain has set gatt and ctrlChar, and each write waits for
 * its completion callback. Notifications go through EpdProtocol.parse and, for chunked payloads,
 * are reassembled per type into a JSON response.
 */
package cn.talteno.provision

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * EPD-BLE 配网客户端（Android）：扫描 → 连接 → 发现服务 → 串行写 CTRL（FEA1）并订阅其通知，
 * 并把设备回包解析为 [EpdProtocol.Rsp]。纯 Android BluetoothGatt。
 */
@SuppressLint("MissingPermission") // 权限由调用方保证（见 permissionsOk）
class EpdBleClient(private val context: Context) {

    /**
     * One scan entry; did stays empty when the manufacturer data is shorter than 14 bytes, and cm
     * and battMv stay 0 when it is shorter than 10 bytes.
     */
    data class FoundDevice(
        val name: String,
        val address: String,
        val rssi: Int,
        val did: String,     // 从厂商数据取的 4 位设备短码，未知为空
        val cm: Int,         // 配网模式
        val battMv: Int,     // 电池 mV
    )

    /**
     * Events from scan and GATT callbacks reach these methods through the main-looper handler, but
     * precondition errors from startScan, connect and send are called directly on the caller's
     * thread.
     */
    interface Listener {
        fun onScanResult(devices: List<FoundDevice>)
        fun onConnected(name: String)
        fun onDisconnected()
        fun onRsp(rsp: EpdProtocol.Rsp)
        fun onError(msg: String)
        fun onLog(msg: String)
    }

    /**
     * Every call uses a safe call, so events are dropped while no listener is set.
     */
    var listener: Listener? = null

    /**
     * Null when the system has no Bluetooth service; the adapter is read again on each access.
     */
    private val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val adapter get() = manager?.adapter

    /**
     * Set by connect() and cleared by close() or by a disconnect callback.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Set only after service discovery finds FEA1; until then drainWriteQueue leaves queued data
     * where it is.
     */
    private var ctrlChar: BluetoothGattCharacteristic? = null
    /**
     * Becomes true only at the end of onServicesDiscovered, not when the link comes up.
     */
    private var connected = false

    // 写队列：保证 GATT 写操作串行（一次一个，等 onCharacteristicWrite 回调）
    private val writeQueue = ConcurrentLinkedQueue<ByteArray>()
    /**
     * True while one characteristic or CCCD write is outstanding; it is cleared by the write
     * callbacks, by a rejected write, by close() and by a disconnect.
     */
    private var writeBusy = false

    // 分片重组缓冲（按 type）
    private val chunkBufs = HashMap<Int, Array<ByteArray?>>()
    /**
     * Counts the distinct seq slots filled for each type; a count of 0 makes reassemble start a
     * new buffer.
     */
    private val chunkGot = HashMap<Int, Int>()

    // 扫描去重
    private val devices = LinkedHashMap<String, FoundDevice>()
    /**
     * Lets stopScan skip the scanner call when no scan is running.
     */
    private var scanning = false

    // 扫描诊断计数
    private var scanDiagTotal = 0
    /**
     * Holds up to 12 distinct addresses, so only the first 12 devices heard are logged as samples.
     */
    private val scanDiagSeen = LinkedHashSet<String>()
    private val main = Handler(Looper.getMainLooper())

    fun isScanning() = scanning
    fun isConnected() = connected && gatt != null

    // ---------- 权限 ----------
    fun permissionsOk(): Boolean {
        // From API 31 onward, scanning and connecting use their own runtime permissions; on older
        // releases a BLE scan needs fine location.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hasPerm(Manifest.permission.BLUETOOTH_SCAN) && hasPerm(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            // Android 11 及以下：BLE 扫描需定位权限
            hasPerm(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /** 定位权限单独检查：部分机型与兼容容器在未授予定位时不返回扫描结果。*/
    fun locationGranted() = hasPerm(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun hasPerm(p: String) =
        ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED

    /**
     * On API 31+ this also asks for location, which permissionsOk does not require;
     * locationGranted is only used to log a warning.
     */
    fun requiredPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION,
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // ---------- 扫描 ----------
    fun startScan() {
        val btAdapter = adapter
        if (btAdapter == null || !btAdapter.isEnabled) { listener?.onError("蓝牙未开启，请先打开手机蓝牙"); return }
        if (!permissionsOk()) { listener?.onError("缺少蓝牙权限"); return }
        // Stopping first keeps a restart from registering the same callback twice, and the empty
        // list clears the shown results.
        stopScan()
        devices.clear()
        scanDiagTotal = 0
        scanDiagSeen.clear()
        listener?.onScanResult(emptyList())

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        scanning = true
        // 无扫描过滤（BluetoothLeScanner == null 表示 BLE 子系统异常）
        val scanner = btAdapter.bluetoothLeScanner
        if (scanner == null) {
            scanning = false
            listener?.onError("无法启动扫描（蓝牙服务异常，可尝试重启手机蓝牙）")
            return
        }
        try {
            // With a null filter list, every advertisement reaches onScanResult, which does the
            // EPD filtering itself.
            scanner.startScan(null, settings, scanCallback)
        } catch (t: Exception) {
            scanning = false
            listener?.onError("扫描启动失败：${t.message}")
            return
        }
        log("开始扫描（设备广播名以 EPD 开头，约 3~10 秒可发现）")
        if (!locationGranted()) {
            log("⚠ 未授予定位权限：部分手机（华为/小米等）与鸿蒙「卓易通」容器需要定位权限才返回扫描结果")
        }
    }

    fun stopScan() {
        if (!scanning) return
        scanning = false
        // 读 adapter / 停扫描都可能因权限或 BLE 异常抛异常——吞掉，避免停扫描把 App 闪退
        if (!permissionsOk()) return
        try { adapter?.bluetoothLeScanner?.stopScan(scanCallback) } catch (_: Exception) {}
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (!permissionsOk()) return
            val rec = result.scanRecord ?: return
            // The name comes from the scan record first, then from the device, and falls back to
            // empty.
            val name = rec.deviceName ?: result.device.name ?: ""
            // 判定 EPD：广播名以 EPD 开头 ||（manufacturerData 含 E1D4 标记）
            var isEpd = name.startsWith(EpdProtocol.ADV_NAME_PREFIX)
            var did = ""
            var cm = 0
            var battMv = 0
            val msd = rec.manufacturerSpecificData
            if (msd != null) {
                for (i in 0 until msd.size()) {
                    val v = msd.valueAt(i) ?: continue
                    // Bytes are masked to unsigned before they are compared; a byte 0xF0 reads as
                    // -16 and becomes 240.
                    if (v.size >= 2 && (v[0].toInt() and 0xFF) == EpdProtocol.ADV_MAGIC0 && (v[1].toInt() and 0xFF) == EpdProtocol.ADV_MAGIC1) {
                        isEpd = true
                        if (v.size >= 10) {
                            cm = v[7].toInt() and 0xFF
                            // Little-endian: byte 8 = 0x10 and byte 9 = 0x0E give 0x0E10 = 3600
                            // mV.
                            battMv = ((v[8].toInt() and 0xFF) or ((v[9].toInt() and 0xFF) shl 8))
                        }
                        // Bytes 10 to 13 are read as four ASCII characters.
                        if (v.size >= 14) did = String(v, 10, 4, Charsets.US_ASCII)
                        // Only the first matching manufacturer entry is used.
                        break
                    }
                }
            }
            // 诊断：回调收到即日志（证明扫描结果到达 App；不到说明系统/容器拦截扫描）
            scanDiagTotal++
            if (scanDiagTotal == 1 || scanDiagTotal % 500 == 0) {
                log("· 扫描回调累计 $scanDiagTotal 条（已记录 ${scanDiagSeen.size} 个地址样本）")
            }
            // The size check comes first, so after 12 addresses add() is never called; add()
            // returns false for a repeated address, so each sample is logged once.
            if (scanDiagSeen.size < 12 && scanDiagSeen.add(result.device.address)) {
                val adv = if (name.isEmpty()) "(无名字)" else name
                // Only the first manufacturer entry is shown, as its first two bytes in hex plus
                // its length.
                val mfg = if (msd != null && msd.size() > 0) msd.valueAt(0)?.let { b ->
                    if (b.size >= 2) "mfg=${"%02X".format(b[0])}${"%02X".format(b[1])}/${b.size}B" else "mfg 空"
                } ?: "mfg 空" else "无mfg"
                log("· 收到广播 $adv  $mfg  rssi=${result.rssi}")
            }
            if (!isEpd) return
            val display = if (name.isEmpty()) "EPD-设备" else name
            val dev = FoundDevice(display, result.device.address, result.rssi, did, cm, battMv)
            // A later advert from the same address replaces the entry with a fresh rssi, while
            // LinkedHashMap keeps the order in which devices were first seen.
            devices[dev.address] = dev
            // A snapshot is taken here so the posted list does not change when later callbacks
            // change the map.
            val list = devices.values.toList()
            main.post { listener?.onScanResult(list) }
        }
        override fun onScanFailed(errorCode: Int) {
            // Clearing the flag makes the stopScan inside the next startScan a no-op.
            scanning = false
            val reason = when (errorCode) {
                SCAN_FAILED_ALREADY_STARTED -> "扫描已在进行中，稍等几秒再试"
                SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "系统拒绝了扫描注册（部分机型/兼容容器会拦，重启手机蓝牙后重试）"
                SCAN_FAILED_INTERNAL_ERROR -> "内部错误，重启手机蓝牙后重试"
                SCAN_FAILED_FEATURE_UNSUPPORTED -> "本机/容器不支持该扫描模式（BLE 可能被禁用）"
                SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES -> "蓝牙资源不足，关掉其它用蓝牙的 App 后重试"
                SCAN_FAILED_SCANNING_TOO_FREQUENTLY -> "扫描过于频繁，等 5 秒再试"
                else -> "未知错误"
            }
            main.post { listener?.onError("扫描失败（code=$errorCode：$reason）") }
        }
    }

    // ---------- 连接 ----------
    fun connect(address: String) {
        val btAdapter = adapter ?: run { listener?.onError("蓝牙不可用"); return }
        if (!permissionsOk()) { listener?.onError("缺少蓝牙权限"); return }
        // Stopping the scan and closing any previous link means at most one BluetoothGatt is held
        // at a time.
        stopScan()
        close()
        log("连接 $address …")
        val dev = btAdapter.getRemoteDevice(address)
        // autoConnect is false, so a direct connection attempt is made over the LE transport.
        gatt = dev.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * Resets the queue, the busy flag and the reassembly buffers; when gatt is null the disconnect
     * and close calls are skipped.
     */
    fun close() {
        connected = false
        ctrlChar = null
        writeQueue.clear()
        writeBusy = false
        chunkBufs.clear()
        chunkGot.clear()
        try {
            gatt?.disconnect()
            gatt?.close()
        } catch (_: Exception) { }
        gatt = null
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // The error is reported but newState is still handled, so a failed attempt that
            // reports DISCONNECTED still gets cleaned up.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // 常见错误码附带提示
                val hint = when (status) {
                    8 -> "（连接超时：设备可能已休眠，请重启设备后再连）"
                    19 -> "（对端主动断开：设备可能已重启或蓝牙已关闭）"
                    133 -> "（GATT_ERROR：信号弱或被系统/容器拦截，靠近设备后重试）"
                    else -> ""
                }
                main.post { listener?.onError("蓝牙连接失败（status=$status）$hint") }
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    log("已连接，协商 MTU…")
                    // 请求更大 MTU；请求失败则直接发现服务
                    val ok = g.requestMtu(517)
                    if (!ok) g.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    connected = false
                    ctrlChar = null
                    writeQueue.clear()
                    writeBusy = false
                    chunkBufs.clear()
                    chunkGot.clear()
                    main.post {
                        listener?.onDisconnected()
                        listener?.onLog("连接已断开")
                    }
                    // The callback's own g is closed, and gatt is cleared as well.
                    try { g.close() } catch (_: Exception) { }
                    gatt = null
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // The per-notification payload is the MTU minus the 3-byte ATT header; 20 matches the
            // default MTU of 23.
            log("MTU = $mtu（Notify 单帧上限 ${if (mtu > 3) mtu - 3 else 20} 字节）")
            // Discovery runs whatever the MTU status was.
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val svc = g.getService(UUID.fromString(EpdProtocol.UUID_SVC))
            // On a missing service or characteristic, connected stays false so send() refuses, but
            // the link is left open.
            if (svc == null) {
                main.post { listener?.onError("未找到 FEA0 服务（设备固件版本过旧？）") }
                return
            }
            val ctrl = svc.getCharacteristic(UUID.fromString(EpdProtocol.UUID_CTRL))
            if (ctrl == null) {
                main.post { listener?.onError("未找到 CTRL 特征（FEA1）") }
                return
            }
            ctrlChar = ctrl
            // This only enables delivery on the phone; the device also needs the CCCD write below.
            g.setCharacteristicNotification(ctrl, true)
            val cccd = ctrl.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
            if (cccd != null) {
                // The CCCD write is an outstanding GATT operation too: commands wait in the queue
                // until onDescriptorWrite, unless the write is rejected.
                writeBusy = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) !=
                        BluetoothStatusCodes.SUCCESS) writeBusy = false
                } else {
                    @Suppress("DEPRECATION")
                    cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    @Suppress("DEPRECATION")
                    if (!g.writeDescriptor(cccd)) writeBusy = false
                }
            }
            // Set even when the CCCD is missing or its write was rejected.
            connected = true
            main.post {
                listener?.onConnected(g.device.name ?: g.device.address)
                listener?.onLog("已连接（通知已开启）")
            }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // A failed write still moves the queue forward; the failed packet is not retried.
            writeBusy = false
            if (status != BluetoothGatt.GATT_SUCCESS) {
                main.post { listener?.onError("写入失败（GATT $status）") }
            }
            drainWriteQueue()  // 一次一个写，推下一块
        }

        // The status is ignored; any descriptor completion releases the queue.
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            writeBusy = false
            drainWriteQueue()
        }

        // API 33+ 收包
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) = deliver(value)
        // API <33 收包（兼容旧版）
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) = deliver(c.value ?: ByteArray(0))

        // Packets that parse to null, and chunks that are not yet complete, produce no listener
        // call.
        private fun deliver(raw: ByteArray) {
            val parsed = EpdProtocol.parse(raw) ?: return
            val rsp = reassemble(parsed) ?: return
            main.post { listener?.onRsp(rsp) }
        }
    }

    /**
     * Non-chunk responses pass through unchanged. Chunks are stored by seq in a buffer for each
     * type, repeated seqs are ignored, and when the count reaches total the parts are joined in
     * seq order and decoded as UTF-8. Example: total 3 with seqs 1, 0, 1, 2 arriving ignores the
     * second 1, completes on 2 and joins parts 0, 1 and 2.
     */
    private fun reassemble(parsed: EpdProtocol.Rsp): EpdProtocol.Rsp? {
        if (parsed !is EpdProtocol.Rsp.Chunk) return parsed
        val total = parsed.total
        if (total <= 0 || parsed.seq >= total) return null
        val t = parsed.type
        var buf = chunkBufs[t]
        // A buffer whose size differs from the new total, or which has no counted chunk, is
        // replaced.
        if (buf == null || buf.size != total || (chunkGot[t] ?: 0) == 0) {
            buf = arrayOfNulls(total)
            chunkBufs[t] = buf
            chunkGot[t] = 0
        }
        if (buf[parsed.seq] == null) {
            buf[parsed.seq] = parsed.data
            chunkGot[t] = (chunkGot[t] ?: 0) + 1
        }
        if ((chunkGot[t] ?: 0) < total) return null
        var size = 0
        for (b in buf) size += (b?.size ?: 0)
        val all = ByteArray(size)
        var p = 0
        for (b in buf) if (b != null) { System.arraycopy(b, 0, all, p, b.size); p += b.size }
        // Removing the entries makes the next message of the same type start a new buffer.
        chunkBufs.remove(t); chunkGot.remove(t)
        return EpdProtocol.Rsp.Json(t, String(all, Charsets.UTF_8))
    }

    // ---------- 发送（排队串行写） ----------
    fun send(cmd: ByteArray, label: String? = null): Boolean {
        // A true result only means the command was queued, not that it was written.
        if (!isConnected()) { listener?.onError("未连接设备"); return false }
        if (cmd.isEmpty()) return false
        writeQueue.add(cmd)
        // The first byte, taken as unsigned, is the opcode used in the log label.
        val op = cmd[0].toInt() and 0xFF
        log("→ ${label ?: EpdProtocol.opText(op)}")
        drainWriteQueue()
        return true
    }

    /**
     * The busy check and the claim both run under the client's lock for calls that come through
     * this method.
     */
    @Synchronized
    private fun drainWriteQueue() {
        // At most one write is outstanding; onCharacteristicWrite (or onDescriptorWrite) clears the
        // flag and pulls the next packet.
        if (writeBusy) return
        // Without gatt or ctrlChar nothing is polled, so queued data waits for a later drain.
        val g = gatt ?: return
        val c = ctrlChar ?: return
        val data = writeQueue.poll() ?: return
        // Busy is set before the write because the completion callback can arrive on another
        // thread.
        writeBusy = true
        val sent = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(c, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                    BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    c.value = data
                    c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    g.writeCharacteristic(c)
                }
            }
        } catch (t: Exception) {
            main.post { listener?.onError("发送失败：${t.message}") }
            false
        }
        // A rejected packet has already been polled and is dropped; the next queued packet waits
        // for another send or a write callback.
        if (!sent) {
            writeBusy = false
            main.post { listener?.onError("写入被拒绝，请稍后重试") }
        }
    }

    /**
     * Log messages are always posted, so they reach the listener on the main thread.
     */
    private fun log(msg: String) { main.post { listener?.onLog(msg) } }
}
