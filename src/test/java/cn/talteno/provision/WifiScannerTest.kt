/*
 * Feeds scan results into Robolectric's WifiManager shadow and checks WifiScanner: one entry per
 * SSID, its order, the security labels, where band and strength labels change, and which cause an
 * empty scan reports first.
 */
package cn.talteno.provision

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import cn.talteno.provision.WifiScanner.Ap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WifiScannerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

    @Suppress("DEPRECATION")
    private fun ap(ssid: String, freq: Int, rssi: Int, caps: String = "") =
        ScanResult().also { it.SSID = ssid; it.frequency = freq; it.level = rssi; it.capabilities = caps }

    @Test
    fun oneEntryPerSsidSortedWithSecurity() {
        // Trace: A keeps 2412/−70 over 5180/−40 and D keeps 2412/−75 over 5180/−20, so 2.4 GHz
        // wins over a stronger other band; B and C each keep their stronger entry; the empty SSID
        // is dropped.
        shadowOf(wifi).setScanResults(listOf(
            ap("A", 5180, -40, "[WPA2-PSK][WPA3-SAE]"), ap("A", 2412, -70, "[WPA2-PSK][WPA3-SAE]"),
            ap("B", 2437, -80, "[WPA3-SAE]"), ap("B", 2462, -60, "[WPA3-SAE]"),
            ap("C", 5200, -50, "[WPA-PSK]"), ap("C", 5745, -30, "[WPA-PSK]"),
            ap("D", 2412, -75, "[WEP]"), ap("D", 5180, -20, "[WEP]"),
            ap("E", 6000, -45, "[WPA2-PSK]"), ap("", 2412, -10), ap("F", 5260, -90, "[ESS]"),
        ))
        // The 2.4 GHz entries come first, strongest first (−60, −70, −75), then the rest (−30,
        // −45, −90); WPA2 plus WPA3 shows as "WPA2/3", and "[ESS]" alone shows as "开放".
        assertEquals(listOf(
            Ap("B", -60, 2462, "WPA3"), Ap("A", -70, 2412, "WPA2/3"), Ap("D", -75, 2412, "WEP"),
            Ap("C", -30, 5745, "WPA"), Ap("E", -45, 6000, "WPA2"), Ap("F", -90, 5260, "开放"),
        ), WifiScanner.scan(app).aps)
    }

    @Test
    fun bandAndStrengthEdges() {
        // As the points show, 2400 and 2500 are 2.4G, 4900 and 5900 are 5G, 5925 is 6G, and 2399
        // and 5910 fall outside every band.
        val bands = listOf(2399 to "?", 2400 to "2.4G", 2500 to "2.4G", 4900 to "5G", 5900 to "5G", 5910 to "?", 5925 to "6G")
        for ((f, band) in bands) assertEquals("$f", band, Ap("x", 0, f, "").band)
        // Strength steps: −55 is 强, −56 to −67 are 中, −68 to −78 are 弱, and −79 is 很弱.
        val strengths = listOf(-55 to "强", -56 to "中", -67 to "中", -68 to "弱", -78 to "弱", -79 to "很弱")
        for ((rssi, s) in strengths) assertEquals("$rssi", s, Ap("x", rssi, 2412, "").strength)
        assertEquals("⭐ x\n      2.4G  -50 dBm 强  WPA2", Ap("x", -50, 2412, "WPA2").label())
    }

    @Test
    fun emptyScanExplainsTheFirstCause() {
        // Each step clears one cause, and the message moves on to the next: location permission,
        // location service, the WiFi switch, then the WiFi scan permission.
        fun error() = WifiScanner.scan(app).error!!
        assertTrue(error().startsWith("未授予定位权限"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        assertTrue(error().startsWith("手机「定位服务」未打开"))
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        @Suppress("DEPRECATION") wifi.isWifiEnabled = false
        assertTrue(error().startsWith("手机 WiFi 开关未打开"))
        @Suppress("DEPRECATION") wifi.isWifiEnabled = true
        assertTrue(error().startsWith("请允许 WiFi 扫描权限"))
    }
}
