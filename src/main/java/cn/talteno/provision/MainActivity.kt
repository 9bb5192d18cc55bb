/*
 * Runs the provisioning screen, turning view clicks into frames built by EpdProtocol and handing
 * them to EpdBleClient, which calls back through the Listener methods at the bottom of the class.
 * Scan results fill the list. A tap on a row connects to that device, and each connection asks the
 * device for its info. Acks, JSON and WiFi answers are routed to the status line, the info panel
 * or the log. The activity sets itself as the client's listener in onCreate, and onDestroy stops
 * any scan and closes the link.
 */
package cn.talteno.provision

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.ArrayAdapter
import cn.talteno.provision.databinding.ActivityMainBinding
import java.util.TimeZone

/**
 * 配网主界面：扫描 EPD 设备 → 点选连接 → 下发 WiFi / 服务器 / 时间及维护指令，收发内容都记入日志。
 */
class MainActivity : Activity(), EpdBleClient.Listener {

    private lateinit var binding: ActivityMainBinding
    private lateinit var ble: EpdBleClient
    private lateinit var rows: ArrayAdapter<String>
    /**
     * Last device list from onScanResult, kept in the same order as the adapter rows, so a tapped
     * row position is also an index into this list; it is empty until the first scan result
     * arrives.
     */
    private var found: List<EpdBleClient.FoundDevice> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ble = EpdBleClient(this).also { it.listener = this }
        rows = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        binding.listDevices.adapter = rows
        // getOrNull ignores a position that has no entry, so a tap on a stale or empty list does
        // nothing.
        binding.listDevices.setOnItemClickListener { _, _, pos, _ -> found.getOrNull(pos)?.let { ble.connect(it.address) } }

        binding.btnScan.setOnClickListener {
            if (ble.isScanning()) {
                ble.stopScan()
            } else {
                if (!ble.permissionsOk()) requestPermissions(ble.requiredPermissions(), 1)
                ble.startScan()
            }
            // The label is read back from the client after the call, so it shows whether a scan is
            // really running, not just which branch ran.
            showScanState()
        }
        // onDisconnected is called directly, so the status text changes at once without waiting
        // for a callback from the client.
        binding.btnDisconnect.setOnClickListener { ble.close(); onDisconnected() }
        binding.btnWifiScan.setOnClickListener { pickWifi() }
        binding.cbShowPwd.setOnCheckedChangeListener { _, show ->
            binding.etPwd.transformationMethod =
                if (show) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
        }
        binding.btnProvision.setOnClickListener { provision() }
        binding.btnServerSet.setOnClickListener {
            val url = binding.etServer.text.toString()
            if (url.isBlank()) {
                log("请先填写服务器地址")
            } else {
                // buildServerSet rejects an address that is too long with
                // IllegalArgumentException; the message is logged through onError and nothing is
                // sent.
                try { ble.send(EpdProtocol.buildServerSet(url)) } catch (e: IllegalArgumentException) { onError(e.message ?: "") }
            }
        }
        binding.btnClearServer.setOnClickListener { sendOp(EpdProtocol.CMD_SERVER_CLEAR) }
        binding.btnConfigGet.setOnClickListener { sendOp(EpdProtocol.CMD_CONFIG_GET) }
        binding.btnLinkTest.setOnClickListener { sendOp(EpdProtocol.CMD_LINK_TEST) }
        binding.btnTimeSet.setOnClickListener {
            // Sends whole seconds since the epoch, together with the phone's current UTC offset in
            // minutes.
            ble.send(EpdProtocol.buildTimeSet(System.currentTimeMillis() / 1000, tzMinutes()))
        }
        binding.btnFactoryReset.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("恢复出厂设置")
                .setMessage("将清除设备上的 WiFi、服务器地址与出厂密钥，确定吗？")
                .setPositiveButton("确定") { _, _ -> sendOp(EpdProtocol.CMD_FACTORY_RESET) }
                .setNegativeButton("取消", null)
                .show()
        }
        binding.btnReboot.setOnClickListener { sendOp(EpdProtocol.CMD_REBOOT) }
        binding.btnCopyLog.setOnClickListener {
            getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("log", binding.tvLog.text))
        }
        binding.btnAppSettings.setOnClickListener {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }
        binding.btnAdvanced.setOnClickListener {
            binding.panelAdvanced.visibility =
                if (binding.panelAdvanced.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    override fun onDestroy() {
        ble.stopScan()
        ble.close()
        super.onDestroy()
    }

    private fun pickWifi() {
        if (!WifiScanner.hasPermissions(this)) requestPermissions(WifiScanner.requiredPermissions(), 2)
        val r = WifiScanner.scan(this)
        if (r.aps.isEmpty()) { onError(r.error ?: ""); return }
        AlertDialog.Builder(this)
            .setTitle("选择 WiFi")
            .setItems(r.aps.map { it.label() }.toTypedArray()) { _, i -> binding.etSsid.setText(r.aps[i].ssid) }
            .show()
    }

    private fun provision() {
        val frame = try {
            EpdProtocol.buildWifiSet(binding.etSsid.text.toString(), binding.etPwd.text.toString(), tzMinutes())
        } catch (e: IllegalArgumentException) {
            showProv(e.message ?: "", R.color.err)
            return
        }
        // A non-blank factory key from the build config is queued before the WiFi frame, so the
        // device receives the key first; whether that send succeeded is not checked.
        if (BuildConfig.EPD_FACTORY_KEY.isNotBlank()) ble.send(EpdProtocol.buildFactoryKeySet(BuildConfig.EPD_FACTORY_KEY))
        // The in-progress text shows only if the client accepted the frame; the final result
        // replaces it when the WIFI_SET ack reaches onRsp.
        if (ble.send(frame)) showProv("配网中…", R.color.warn)
    }

    /**
     * Returns send's Boolean, which the click handlers here ignore.
     */
    private fun sendOp(op: Int) = ble.send(EpdProtocol.buildSimple(op))

    /**
     * getOffset counts daylight saving at the current instant; for example, UTC+8 gives 28 800 000
     * ms / 60 000 = 480 and UTC−5 gives −300.
     */
    private fun tzMinutes() = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000

    private fun showProv(text: String, color: Int) {
        binding.tvProvState.text = text
        binding.tvProvState.setTextColor(getColor(color))
    }

    private fun showScanState() {
        binding.btnScan.text = if (ble.isScanning()) "停止扫描" else "扫描设备"
    }

    private fun log(msg: String) { binding.tvLog.append("$msg\n") }

    // ---------- EpdBleClient.Listener ----------
    override fun onScanResult(devices: List<EpdBleClient.FoundDevice>) {
        found = devices
        rows.clear()
        // The whole list is rebuilt from what the client passes each time, so a device that
        // advertises again keeps one row with fresh values, and an empty DID shows as "-".
        rows.addAll(devices.map {
            "${it.name}  ${it.address}\nRSSI ${it.rssi} dBm  DID ${it.did.ifEmpty { "-" }}  电量 ${it.battMv} mV"
        })
    }

    override fun onConnected(name: String) {
        binding.tvConnState.text = "已连接：$name"
        showScanState()
        // Asks for device info as soon as the link is up; the JSON answer lands in tvDeviceInfo
        // through onRsp.
        sendOp(EpdProtocol.CMD_GET_INFO)
    }

    override fun onDisconnected() { binding.tvConnState.text = "未连接" }

    override fun onRsp(rsp: EpdProtocol.Rsp) {
        when (rsp) {
            is EpdProtocol.Rsp.Ack -> {
                // WIFI_SET 的应答带配网错误码（OK 即 0），其余指令带通用错误码
                val text = if (rsp.req == EpdProtocol.CMD_WIFI_SET) {
                    // A WIFI_SET ack with no error code counts as code 0, so provText(0) gives the
                    // success text and the status turns to the ok colour.
                    val code = rsp.err ?: 0
                    EpdProtocol.provText(code).also { showProv(it, if (code == 0) R.color.ok else R.color.err) }
                } else {
                    // For every other command, a missing error code is shown as "OK" and a present
                    // code goes through the general error table.
                    rsp.err?.let { EpdProtocol.errText(it) } ?: "OK"
                }
                log("← ${EpdProtocol.opText(rsp.req)}：$text")
            }
            is EpdProtocol.Rsp.Json -> {
                log("← ${rsp.text}")
                // JSON of type RSP_STATE goes to the provisioning status line; every other JSON
                // type replaces the device info panel.
                if (rsp.type == EpdProtocol.RSP_STATE) binding.tvProvState.text = rsp.text
                else binding.tvDeviceInfo.text = rsp.text
            }
            is EpdProtocol.Rsp.Wifi -> log("← WiFi：${rsp.text}")
            is EpdProtocol.Rsp.Other -> log("← 0x%02X（%d 字节）".format(rsp.type, rsp.raw.size))
            is EpdProtocol.Rsp.Chunk -> Unit // EpdBleClient 已重组，不会到达
        }
    }

    override fun onError(msg: String) {
        log("✗ $msg")
        // An error may have ended a scan, so the scan button label is refreshed from the client's
        // state.
        showScanState()
    }

    override fun onLog(msg: String) = log(msg)
}
