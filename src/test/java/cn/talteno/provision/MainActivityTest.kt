package cn.talteno.provision

import android.app.AlertDialog
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.content.ClipboardManager
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.text.method.PasswordTransformationMethod
import android.view.View
import cn.talteno.provision.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.ServerSocket

/** One test for each job the app offers, each run from MainActivity as a person would, on the stand-in device. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: StandInEpdDevice
    private lateinit var activity: MainActivity
    private lateinit var b: ActivityMainBinding

    @Before
    fun setUp() {
        // Both the BLE and the WiFi permissions are granted up front, so no test reaches the
        // permission branches.
        shadowOf(app).grantPermissions(*EpdBleClient(app).requiredPermissions(), *WifiScanner.requiredPermissions())
        device = StandInEpdDevice(networks = mapOf("home" to "secret123"))
        device.advertise()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Binds to the activity's existing root view, so b reaches the same views the activity
        // changes.
        b = ActivityMainBinding.bind(activity.findViewById(R.id.rootScroll)!!)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun click(v: View) { v.performClick(); idle() }
    private fun log() = b.tvLog.text.toString()

    private fun connect() {
        click(b.btnScan)
        b.listDevices.performItemClick(null, 0, 0)
        idle()
    }

    private fun saveServer(url: String) {
        b.etServer.setText(url)
        click(b.btnServerSet)
    }

    @Test
    fun scanListsTheDeviceAndUpdatesItInPlace() {
        click(b.btnScan)
        assertEquals("停止扫描", b.btnScan.text.toString())
        assertEquals(1, b.listDevices.adapter.count)
        val row = b.listDevices.adapter.getItem(0).toString()
        listOf("EPD-A1B2", "C0:FF:EE:00:00:01", "-60 dBm", "DID A1B2", "3700 mV").forEach { assertTrue(row, it in row) }
        // The same address advertising again must change the existing row, not add a second one.
        device.advertise(rssi = -42)
        idle()
        assertEquals(1, b.listDevices.adapter.count)
        assertTrue("-42 dBm" in b.listDevices.adapter.getItem(0).toString())
        click(b.btnScan)
        assertEquals("扫描设备", b.btnScan.text.toString())
    }

    @Test
    fun tappingARowConnectsAndShowsDeviceInfo() {
        click(b.btnScan)
        b.listDevices.performItemClick(null, 0, 0)
        // GET_INFO, sent on connect, goes out only once the notification setup has completed
        val bt = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val sg = shadowOf(shadowOf(bt.getRemoteDevice("C0:FF:EE:00:00:01")).bluetoothGatts.last())
        val gattCb = sg.gattCallback
        // Every callback is passed through except descriptor write completion, which is stored;
        // until setup() runs, the client has not finished enabling notifications, so GET_INFO is
        // not yet answered and the info panel stays empty.
        var setup = {}
        sg.setGattCallback(object : BluetoothGattCallback() {
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = gattCb.onMtuChanged(g, mtu, status)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = gattCb.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                setup = { gattCb.onDescriptorWrite(g, d, status) }
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
                gattCb.onCharacteristicWrite(g, c, status)
        })
        idle()
        assertEquals("已连接：EPD-A1B2", b.tvConnState.text.toString())
        assertEquals("", b.tvDeviceInfo.text.toString())
        setup()
        idle()
        assertTrue(log(), "→ GET_INFO" in log())
        assertTrue(b.tvDeviceInfo.text.toString(), "\"did\":\"A1B2\"" in b.tvDeviceInfo.text)
    }

    @Test
    fun disconnectShowsNotConnected() {
        connect()
        click(b.btnDisconnect)
        assertEquals("未连接", b.tvConnState.text.toString())
    }

    @Test
    fun wifiPickFillsSsidAndEmptyScanShowsTheReason() {
        click(b.btnWifiScan)
        assertTrue(log(), "未扫描到 WiFi" in log())

        @Suppress("DEPRECATION")
        val home = ScanResult().apply { SSID = "home"; frequency = 2437; level = -50; capabilities = "[WPA2-PSK-CCMP]" }
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setScanResults(listOf(home))
        click(b.btnWifiScan)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue("home" in dialog.listView.adapter.getItem(0).toString())
        shadowOf(dialog).clickOnItem(0)
        assertEquals("home", b.etSsid.text.toString())
    }

    @Test
    fun showPasswordTogglesMasking() {
        assertTrue(b.etPwd.transformationMethod is PasswordTransformationMethod)
        click(b.cbShowPwd)
        assertTrue(b.etPwd.transformationMethod !is PasswordTransformationMethod)
        click(b.cbShowPwd)
        assertTrue(b.etPwd.transformationMethod is PasswordTransformationMethod)
    }

    @Test
    fun provisionSendsWifiAndShowsTheDevicesAnswer() {
        connect()
        click(b.btnProvision)
        // The empty SSID is rejected by buildWifiSet before anything is sent, and the message
        // shows in the status line.
        assertEquals("WiFi 名称长度需 1..32 字节", b.tvProvState.text.toString())

        b.etSsid.setText("home")
        b.etPwd.setText("secret123")
        click(b.btnProvision)
        assertEquals(EpdProtocol.provText(0x24), b.tvProvState.text.toString())

        ServerSocket(0).use { server ->
            saveServer("http://localhost:${server.localPort}")
            click(b.btnProvision)
        }
        assertEquals("配置成功", b.tvProvState.text.toString())
        assertEquals("home", device.ssid)
    }

    @Test
    fun serverSetSavesTheAddress() {
        connect()
        saveServer(" ")
        assertTrue(log(), "请先填写服务器地址" in log())
        saveServer("http://epd.example:8080/")
        assertTrue(log(), "← SERVER_SET：OK" in log())
        assertEquals("http://epd.example:8080", device.server)
    }

    @Test
    fun clearServerForgetsTheAddress() {
        connect()
        saveServer("http://epd.example:8080")
        click(b.btnClearServer)
        assertTrue(log(), "← SERVER_CLEAR：OK" in log())
        assertNull(device.server)
    }

    @Test
    fun configGetShowsTheJoinedConfig() {
        connect()
        saveServer("http://epd.example:8080")
        click(b.btnConfigGet)
        val cfg = org.json.JSONObject(b.tvDeviceInfo.text.toString())
        assertEquals("http://epd.example:8080", cfg.getString("server"))
    }

    @Test
    fun linkTestReportsOkOrTheError() {
        connect()
        click(b.btnLinkTest)
        assertTrue(log(), "← LINK_TEST：设备未配置服务器地址" in log())
        val port = ServerSocket(0).use { server ->
            saveServer("http://localhost:${server.localPort}")
            click(b.btnLinkTest)
            server.localPort
        }
        assertTrue(log(), "← LINK_TEST：OK" in log())
        // The socket is closed by now, so nothing listens on that port and the link test reports
        // ERR_UNREACH.
        saveServer("http://localhost:$port")
        click(b.btnLinkTest)
        assertTrue(log(), "← LINK_TEST：${EpdProtocol.errText(EpdProtocol.ERR_UNREACH)}" in log())
    }

    @Test
    fun timeSetSendsThePhonesClock() {
        connect()
        click(b.btnTimeSet)
        assertTrue(log(), "← TIME_SET：OK" in log())
        // Allows up to 60 seconds between the phone's clock at sending and at checking.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - device.epochSeconds) < 60)
        assertEquals(java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000, device.tzMinutes)
    }

    @Test
    fun factoryResetAsksThenResets() {
        connect()
        saveServer("http://epd.example:8080")
        // This click only opens the confirmation dialog; the reset goes out when its positive
        // button is pressed.
        click(b.btnFactoryReset)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(log(), "← FACTORY_RESET：OK" in log())
        assertNull(device.server)
    }

    @Test
    fun rebootDropsTheLink() {
        connect()
        click(b.btnReboot)
        assertTrue(log(), "← REBOOT：OK" in log())
        assertEquals("未连接", b.tvConnState.text.toString())
    }

    @Test
    fun copyLogPutsTheLogOnTheClipboard() {
        connect()
        click(b.btnCopyLog)
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(log(), clip.getItemAt(0).text.toString())
    }

    @Test
    fun appSettingsOpensThisAppsDetails() {
        click(b.btnAppSettings)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:cn.talteno.provision", intent.dataString)
    }

    @Test
    fun advancedShowsAndHidesThePanel() {
        assertEquals(View.GONE, b.panelAdvanced.visibility)
        click(b.btnAdvanced)
        assertEquals(View.VISIBLE, b.panelAdvanced.visibility)
        click(b.btnAdvanced)
        assertEquals(View.GONE, b.panelAdvanced.visibility)
    }
}
