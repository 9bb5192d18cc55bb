/*
 * Scans nearby Wi-Fi access points and turns the raw scan results into a list of Ap values wrapped
 * in a Result. scan starts a scan, reads the scan results, keeps one entry per SSID and sorts 2.4
 * GHz entries first, then by signal strength. When nothing usable comes back, it checks location
 * permission, then the location service, then the Wi-Fi switch, then scan permission, and reports
 * the first one that fails. Callers request requiredPermissions before scanning.
 */
package cn.talteno.provision

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * 扫描附近 WiFi，按 SSID 去重（同名时优先 2.4GHz，其次信号更强的），2.4GHz 排在前面。
 *
 * 扫描结果为空时，在 [Result.error] 中给出原因和修复建议。
 */
object WifiScanner {

    data class Ap(val ssid: String, val rssi: Int, val freqMhz: Int, val security: String) {
        val band: String
            get() = when {
                // Frequency is in MHz: 2437 gives "2.4G" and 5180 gives "5G", while anything below
                // 2400, between 2501 and 2899, or between 5901 and 5924 gives "?".
                freqMhz in 2400..2500 -> "2.4G"
                freqMhz in 4900..5900 -> "5G"
                freqMhz >= 5925 -> "6G"
                else -> "?"
            }

        val is24G: Boolean
            get() = band == "2.4G"

        /**
         * RSSI is in dBm, so -60 gives "中" because it is below -55 but at least -67.
         */
        val strength: String get() = when {
            rssi >= -55 -> "强"
            rssi >= -67 -> "中"
            rssi >= -78 -> "弱"
            else -> "很弱"
        }

        fun label(): String = "${if (is24G) "⭐" else "  "} $ssid\n      $band  $rssi dBm $strength  $security"
    }

    data class Result(val aps: List<Ap>, val error: String?)

    /**
     * On API 33 and later this asks for both permissions, but hasPermissions only checks
     * NEARBY_WIFI_DEVICES there, so location is judged separately by locationGranted.
     */
    fun requiredPermissions(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * 这里仅检查**基础** WiFi 扫描权限；定位权限由 [locationGranted] 单独检测。
     */
    fun hasPermissions(ctx: Context): Boolean = essentialPermissions().all {
        ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
    }

    private fun essentialPermissions(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    fun locationGranted(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Any exception is treated as location being on, so the error chain in scan does not blame the
     * location service.
     */
    fun locationEnabled(ctx: Context): Boolean = try {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lm.isLocationEnabled
        else lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (_: Exception) { true }

    fun scan(ctx: Context): Result {
        val app = ctx.applicationContext
        val wm = app.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return Result(emptyList(), "本机不支持 WiFi 扫描（请手动输入 WiFi 名称）")
        // 读取开关状态失败时按已打开处理
        val wifiOn = try { wm.isWifiEnabled } catch (_: Exception) { true }

        // The return value of startScan is ignored, so scanResults may still hold results from an
        // earlier scan. Non-security exceptions are swallowed so those results are still read.
        @Suppress("DEPRECATION")
        try { wm.startScan() } catch (_: SecurityException) {
            return Result(emptyList(), "缺少 WiFi 扫描权限")
        } catch (_: Exception) { }

        val all: List<ScanResult> = try {
            wm.scanResults ?: emptyList()
        } catch (_: SecurityException) {
            return Result(emptyList(), "缺少 WiFi 扫描权限")
        }

        // Keyed by SSID, so hidden networks with empty SSIDs are dropped; insertion order is
        // irrelevant because aps is sorted afterwards.
        val best = LinkedHashMap<String, ScanResult>()
        for (r in all) {
            val ssid = r.SSID
            if (ssid.isNullOrEmpty()) continue
            val cur = best[ssid]
            val rIs24G = is24G(r.frequency)
            val curIs24G = cur?.let { is24G(it.frequency) } ?: false
            // Example: the same SSID is seen first at 5180 MHz/-50 and then at 2412 MHz/-70, and
            // the 2.4 GHz entry replaces it despite the weaker signal. A 5 GHz result never
            // replaces a 2.4 GHz one.
            when {
                cur == null -> best[ssid] = r
                rIs24G && !curIs24G -> best[ssid] = r
                rIs24G == curIs24G && r.level > cur.level -> best[ssid] = r
            }
        }

        // Example: 5G at -40, 2.4G at -70 and 2.4G at -50 are sorted as 2.4G -50, 2.4G -70, then
        // 5G -40.
        val aps = best.values
            .map { r -> Ap(r.SSID ?: "", r.level, r.frequency, security(r)) }
            .sortedWith(compareByDescending<Ap> { it.is24G }.thenByDescending { it.rssi })

        if (aps.isNotEmpty()) return Result(aps, null)

        val locOn = locationEnabled(ctx)
        val locGranted = locationGranted(ctx)
        // Only the first failing condition in this order is reported.
        val err = when {
            !locGranted ->
                "未授予定位权限。华为/小米/HyperOS 及鸿蒙「卓易通」容器通常要求定位权限才返回 " +
                    "WiFi 列表 —— 请在系统设置里允许「位置信息」后重试；或直接在「WiFi 名称」里手动输入 SSID。"
            !locOn ->
                "手机「定位服务」未打开（系统要求，WiFi 扫描才可用）。请打开后重试；" +
                    "或直接在「WiFi 名称」里手动输入 SSID。"
            !wifiOn ->
                "手机 WiFi 开关未打开。请打开后重试；或直接在「WiFi 名称」里手动输入 SSID。"
            !hasPermissions(ctx) ->
                "请允许 WiFi 扫描权限后重试；或直接在「WiFi 名称」里手动输入 SSID。"
            else ->
                "未扫描到 WiFi：确认手机 WiFi 已连接，或稍等几秒再试（系统限制了扫描频率）。" +
                    "若用的是鸿蒙「卓易通」，WiFi 扫描可能被容器限制，请直接在「WiFi 名称」里手动输入 SSID。"
        }
        return Result(emptyList(), err)
    }

    /**
     * Matching is by substring, so "WPA2" also contains "WPA". The more specific checks must stay
     * above the plain "WPA" check.
     */
    private fun security(r: ScanResult): String {
        val cap = r.capabilities ?: ""
        return when {
            cap.contains("WPA3") && cap.contains("WPA2") -> "WPA2/3"
            cap.contains("WPA3") -> "WPA3"
            cap.contains("WPA2") -> "WPA2"
            cap.contains("WPA") -> "WPA"
            cap.contains("WEP") -> "WEP"
            else -> "开放"
        }
    }

    /**
     * This uses the same range as the "2.4G" branch of Ap.band, so the two must change together.
     */
    private fun is24G(freqMhz: Int): Boolean = freqMhz in 2400..2500
}
