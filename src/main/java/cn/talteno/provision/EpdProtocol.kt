/*
 * Builds the byte frames written to a BLE provisioning device and decodes its reply frames into
 * the sealed Rsp hierarchy. Each builder puts a one-byte command code first, then length-prefixed
 * UTF-8 fields or little-endian integers. Oversized input is rejected by require, which throws
 * IllegalArgumentException before any frame is built. parse reads the first byte as the reply type
 * to choose Ack, Json, Wifi, Chunk or Other, while errText, provText and opText turn numeric codes
 * into display text. The object keeps no state, so its functions can be called in any order.
 */
package cn.talteno.provision

import java.util.Arrays

/**
 * BLE 配网协议：指令帧构造与应答帧解析。
 */
object EpdProtocol {
    // === 服务 & 特征 UUID ===
    const val UUID_SVC  = "0000fea0-0000-1000-8000-00805f9b34fb"
    const val UUID_CTRL = "0000fea1-0000-1000-8000-00805f9b34fb"
    const val UUID_DATA = "0000fea2-0000-1000-8000-00805f9b34fb"
    const val UUID_INFO = "0000fea3-0000-1000-8000-00805f9b34fb"

    // === 控制指令 ===
    const val CMD_PING        = 0x01
    const val CMD_GET_INFO    = 0x02
    const val CMD_CONN_FAST   = 0x20
    const val CMD_CONN_SLOW   = 0x21
    const val CMD_WAKE_MQTT   = 0x31
    const val CMD_SET_NEAR_FIELD = 0x30
    const val CMD_CONFIG_GET  = 0x42
    const val CMD_LINK_TEST   = 0x43
    const val CMD_BIN_BEGIN   = 0x10
    const val CMD_BIN_ABORT   = 0x11
    const val CMD_BIN_END     = 0x12
    const val CMD_WIFI_SET    = 0x40
    const val CMD_SERVER_SET  = 0x41
    const val CMD_TIME_SET    = 0x44
    const val CMD_SERVER_CLEAR= 0x45
    const val CMD_FACTORY_RESET = 0x46
    const val CMD_FACTORY_KEY_SET = 0x50
    const val CMD_REBOOT      = 0x51

    // === 应答 ===
    const val RSP_OK        = 0x80
    const val RSP_ERR       = 0x81
    const val RSP_INFO      = 0x82
    const val RSP_BIN_PROGRESS = 0x83
    const val RSP_BIN_DONE  = 0x84
    const val RSP_STATE     = 0x85
    const val RSP_WIFI      = 0x86
    const val RSP_CFG       = 0x88

    /**
     * These codes arrive as the third byte of an RSP_ERR frame, which parse stores in Ack.err and
     * errText maps to a message.
     */
    const val ERR_BUSY        = 0x01
    const val ERR_OOM         = 0x02
    const val ERR_BAD_ARG     = 0x03
    const val ERR_CRC         = 0x04
    const val ERR_DISPLAY     = 0x05
    const val ERR_ABORTED     = 0x06
    const val ERR_OVERFLOW    = 0x07
    const val ERR_NO_CONFIG   = 0x08  // 设备未配置服务器地址
    const val ERR_UNREACH     = 0x09  // 服务器不可达
    const val ERR_AUTH        = 0x0A  // 服务器拒 401
    const val ERR_BLOCKED     = 0x0B  // 设备被服务器停用 403

    /** 错误码 → 用户可读中文。 */
    fun errText(code: Int): String = when (code) {
        ERR_BUSY      -> "设备忙（正在传输/配网），请稍后重试"
        ERR_OOM       -> "设备内存不足，请重试"
        ERR_BAD_ARG   -> "参数不合法（检查地址/长度）"
        ERR_CRC       -> "数据校验失败"
        ERR_DISPLAY   -> "刷屏失败"
        ERR_ABORTED   -> "操作被中断"
        ERR_OVERFLOW  -> "数据超长"
        ERR_NO_CONFIG -> "设备未配置服务器地址"
        ERR_UNREACH   -> "服务器不可达（检查 IP/端口/防火墙）"
        ERR_AUTH      -> "服务器拒绝请求（401，无鉴权模式下不应出现）"
        ERR_BLOCKED   -> "设备已被服务器停用（403）"
        else          -> "未知错误 $code"
    }

    /** 配网错误码 → 用户可读中文。 */
    fun provText(code: Int): String = when (code) {
        // Unknown codes fall through to a generic message that prints the code in decimal, so 0x2A
        // yields "配网失败（错误码 42）".
        0x00 -> "配置成功"
        0x15 -> "未填写 WiFi 名称"
        0x16 -> "未填写 WiFi 密码"
        0x17 -> "WiFi 连接超时（靠近路由器后重试）"
        0x18 -> "WiFi 密码错误 / 认证失败"
        0x19 -> "找不到该 WiFi（确认 2.4GHz 且名称正确）"
        0x1A -> "关联失败（重启路由器或靠近重试）"
        0x1C -> "WiFi 启动失败（重启设备）"
        0x1F -> "配置写入失败（重启设备）"
        0x20 -> "服务器注册失败（检查服务器地址与请求格式）"
        0x21 -> "服务器不可达（检查 IP/端口/防火墙）"
        0x22 -> "出厂密钥不匹配（与服务器 FACTORY_KEY 不一致）"
        0x23 -> "设备忙"
        0x24 -> "未下发服务器地址（请先保存服务器配置）"
        0x25 -> "服务器拒绝请求（401，无鉴权模式下不应出现）"
        0x26 -> "设备被服务器拒绝（403）"
        else -> "配网失败（错误码 $code）"
    }

    // 扫描广播：设备名前缀与魔数
    const val ADV_NAME_PREFIX = "EPD"
    const val ADV_MAGIC0 = 0xE1
    const val ADV_MAGIC1 = 0xD4

    /** SERVER_SET 帧：`[CMD_SERVER_SET][地址长度:1][地址:N]`（去首尾空白与尾部 '/'，≤95 字节）。 */
    fun buildServerSet(url: String): ByteArray {
        val s = url.trim().trimEnd('/').toByteArray(Charsets.UTF_8)
        require(s.size <= 95) { "服务器地址过长（≤95 字节）" }
        return byteArrayOf(CMD_SERVER_SET.toByte(), s.size.toByte()) + s
    }

    /** WIFI_SET 帧：`[CMD_WIFI_SET][ssid_len:1][ssid][pwd_len:1][pwd][wifi_only:1][tz:i16 LE][orientation:1]`。
     *  orientation 默认 0xFF。 */
    fun buildWifiSet(ssid: String, password: String, tzOffsetMinutes: Int, orientation: Int = 0xFF, wifiOnly: Boolean = false): ByteArray {
        val s = ssid.toByteArray(Charsets.UTF_8)
        val p = password.toByteArray(Charsets.UTF_8)
        require(s.isNotEmpty() && s.size <= 32) { "WiFi 名称长度需 1..32 字节" }
        require(p.size <= 64) { "WiFi 密码长度需 ≤64 字节" }
        // The three length and command bytes plus four trailing bytes (wifi_only, two tz bytes,
        // orientation) give the size. A 4-byte SSID and an 8-byte password make a 19-byte frame,
        // and an empty password is allowed with length 0.
        val out = ByteArray(s.size + 3 + p.size + 4)
        var i = 0
        out[i++] = CMD_WIFI_SET.toByte()
        out[i++] = s.size.toByte()
        s.copyInto(out, i); i += s.size
        out[i++] = p.size.toByte()
        p.copyInto(out, i); i += p.size
        out[i++] = (if (wifiOnly) 1 else 0).toByte()
        // Only the low 16 bits are sent, so -480 is written as 0x20 then 0xFE. Offsets outside the
        // i16 range wrap silently.
        out[i++] = (tzOffsetMinutes and 0xFF).toByte()            // UTC 偏移分钟 i16 LE
        out[i++] = ((tzOffsetMinutes shr 8) and 0xFF).toByte()
        // toByte keeps the low 8 bits, so the default 0xFF is sent as the byte 0xFF.
        out[i++] = orientation.toByte()
        return out
    }

    /** 同步时间：[CMD_TIME_SET][epoch u64 LE][tz i16 LE]。 */
    fun buildTimeSet(epochSeconds: Long, tzOffsetMinutes: Int): ByteArray {
        val out = ByteArray(1 + 8 + 2)
        var i = 0
        out[i++] = CMD_TIME_SET.toByte()
        // Shifting by 8*k picks the k-th byte, so 0x65000000 is sent as 00 00 00 65 00 00 00 00.
        for (k in 0 until 8) out[i++] = ((epochSeconds shr (8*k)) and 0xFF).toByte()  // epoch 低字节在前(LE)
        out[i++] = (tzOffsetMinutes and 0xFF).toByte()
        out[i++] = ((tzOffsetMinutes shr 8) and 0xFF).toByte()
        return out
    }

    /** FACTORY_KEY_SET 帧：`[0x50][klen:1][key 1..63]`。 */
    fun buildFactoryKeySet(key: String): ByteArray {
        // The key is trimmed before its UTF-8 length is checked, so surrounding whitespace neither
        // counts nor gets sent.
        val b = key.trim().toByteArray(Charsets.UTF_8)
        require(b.isNotEmpty() && b.size <= 63) { "出厂密钥长度需 1..63 字节" }
        return byteArrayOf(CMD_FACTORY_KEY_SET.toByte(), b.size.toByte()) + b
    }

    /** 单字节无 body 指令 */
    fun buildSimple(op: Int): ByteArray = byteArrayOf(op.toByte())

    /** 应答帧 */
    sealed class Rsp {
        // req is the echoed command byte, or -1 when the frame is too short. err is null for
        // RSP_OK, and for RSP_ERR it is the error code or -1.
        data class Ack(val req: Int, val err: Int?) : Rsp()
        data class Json(val type: Int, val text: String) : Rsp()       // 0x82 / 0x85 / 0x88 单帧 JSON
        data class Wifi(val text: String) : Rsp()                      // 0x86
        data class Chunk(val type: Int, val seq: Int, val total: Int, val data: ByteArray) : Rsp() { // 成块数据：[type][seq][total][块]
            /**
             * A data class would compare ByteArray by reference, so equality and hashing here
             * compare the chunk contents instead.
             */
            override fun equals(other: Any?): Boolean =
                other is Chunk && other.type == type && other.seq == seq && other.total == total &&
                    Arrays.equals(other.data, data)

            override fun hashCode(): Int = ((type * 31 + seq) * 31 + total) * 31 + Arrays.hashCode(data)
        }
        data class Other(val type: Int, val raw: ByteArray) : Rsp()
    }

    /** 解析：第 2 字节 = 0x7B('{') 为单帧 JSON；否则成块 [type][seq][total][块数据]。 */
    fun parse(data: ByteArray): Rsp? {
        if (data.isEmpty()) return null
        val typ = data[0].toInt() and 0xFF
        return when (typ) {
            // getOrNull turns a missing byte into -1 rather than throwing on a short frame.
            RSP_OK  -> Rsp.Ack(data.getOrNull(1)?.toInt()?.and(0xFF) ?: -1, null)
            RSP_ERR -> Rsp.Ack(data.getOrNull(1)?.toInt()?.and(0xFF) ?: -1, data.getOrNull(2)?.toInt()?.and(0xFF) ?: -1)
            // A chunk needs at least three bytes and a second byte other than '{'. For example,
            // [0x82, 0x7B, ...] decodes as Json, while [0x82, 0x00, 0x03, ...] decodes as Chunk
            // with seq 0 and total 3. A two-byte frame always falls to Json.
            RSP_INFO, RSP_STATE -> if (data.size >= 3 && data[1].toInt() != '{'.code) {
                Rsp.Chunk(typ, data[1].toInt() and 0xFF, data[2].toInt() and 0xFF, data.copyOfRange(3, data.size))
            } else {
                Rsp.Json(typ, String(data, 1, data.size - 1, Charsets.UTF_8))
            }
            // The text is everything after the type byte, so a one-byte frame gives an empty
            // string.
            RSP_WIFI -> Rsp.Wifi(String(data, 1, data.size - 1, Charsets.UTF_8))
            // RSP_CFG uses the same JSON-or-chunk rule as RSP_INFO and RSP_STATE.
            RSP_CFG -> if (data.size >= 3 && data[1].toInt() != '{'.code) {
                Rsp.Chunk(typ, data[1].toInt() and 0xFF, data[2].toInt() and 0xFF, data.copyOfRange(3, data.size))
            } else {
                Rsp.Json(typ, String(data, 1, data.size - 1, Charsets.UTF_8))
            }
            else -> Rsp.Other(typ, data)
        }
    }

    /**
     * Codes not listed here are shown in hex, so CMD_BIN_BEGIN (0x10) prints as "OP_0x10" and
     * CMD_WAKE_MQTT as "OP_0x31".
     */
    fun opText(op: Int): String = when (op) {
        CMD_PING -> "PING"
        CMD_GET_INFO -> "GET_INFO"
        CMD_CONN_FAST -> "CONN_FAST"
        CMD_CONN_SLOW -> "CONN_SLOW"
        CMD_SET_NEAR_FIELD -> "SET_NEAR_FIELD"
        CMD_CONFIG_GET -> "CONFIG_GET"
        CMD_LINK_TEST -> "LINK_TEST"
        CMD_WIFI_SET -> "WIFI_SET"
        CMD_SERVER_SET -> "SERVER_SET"
        CMD_TIME_SET -> "TIME_SET"
        CMD_SERVER_CLEAR -> "SERVER_CLEAR"
        CMD_FACTORY_RESET -> "FACTORY_RESET"
        CMD_FACTORY_KEY_SET -> "FACTORY_KEY_SET"
        CMD_REBOOT -> "REBOOT"
        else -> "OP_0x%02X".format(op)
    }
}
