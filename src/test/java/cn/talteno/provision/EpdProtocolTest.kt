/*
 * Pins the exact bytes that EpdProtocol builds for each command frame, the size limits that make
 * the builders throw, how parse maps raw notification bytes to Rsp values, and the fallbacks of
 * the text lookups. Plain JVM tests with no Android runner.
 */
package cn.talteno.provision

import cn.talteno.provision.EpdProtocol.Rsp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class EpdProtocolTest {
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun wifiSetFrame() {
        // WIFI_SET trace: opcode 0x40, SSID length 4, "home", password length 2, "12", wifiOnly 0,
        // tz 480 = 0x01E0 sent little-endian as E0 01, then a last byte that is 0xFF by default
        // and 2 when orientation = 2 is passed (next case).
        assertArrayEquals(bytes(0x40, 4, 'h'.code, 'o'.code, 'm'.code, 'e'.code, 2, '1'.code, '2'.code, 0, 0xE0, 0x01, 0xFF),
            EpdProtocol.buildWifiSet("home", "12", 480))
        val f = EpdProtocol.buildWifiSet("a", "", -300, orientation = 2, wifiOnly = true)
        // −300 as a 16-bit two's complement is 0xFED4, sent as D4 FE; wifiOnly = true gives 1.
        assertArrayEquals(bytes(0x40, 1, 'a'.code, 0, 1, 0xD4, 0xFE, 2), f)
        // The largest SSID (32) and password (64) plus 7 fixed bytes.
        assertEquals(32 + 64 + 7, EpdProtocol.buildWifiSet("s".repeat(32), "p".repeat(64), 0).size)
        // "家" is 3 bytes in UTF-8, so 11 of them make 33 bytes: the limits count bytes, not
        // characters.
        for ((ssid, pwd) in listOf("" to "", "s".repeat(33) to "", "家".repeat(11) to "", "a" to "p".repeat(65))) {
            assertThrows(IllegalArgumentException::class.java) { EpdProtocol.buildWifiSet(ssid, pwd, 0) }
        }
    }

    @Test
    fun serverTimeAndKeyFrames() {
        // Surrounding whitespace and the trailing slashes are stripped before the length byte is
        // written.
        assertArrayEquals(bytes(0x41, 3, 'a'.code, ':'.code, '1'.code), EpdProtocol.buildServerSet("  a:1// \n"))
        // 95 bytes is the largest address accepted, giving a 97-byte frame; 32 × "服" is 96 UTF-8
        // bytes and is rejected.
        assertEquals(97, EpdProtocol.buildServerSet("u".repeat(95)).size)
        assertThrows(IllegalArgumentException::class.java) { EpdProtocol.buildServerSet("u".repeat(96)) }
        assertThrows(IllegalArgumentException::class.java) { EpdProtocol.buildServerSet("服".repeat(32)) }

        // TIME_SET: 8-byte little-endian seconds, then the 16-bit offset; −60 is 0xFFC4, sent as
        // C4 FF.
        assertArrayEquals(bytes(0x44, 0x02, 0x01, 0, 0, 0, 0, 0, 0, 0xC4, 0xFF), EpdProtocol.buildTimeSet(0x0102, -60))

        // The key is trimmed, and a blank key throws.
        assertArrayEquals(bytes(0x50, 2, 'k'.code, '1'.code), EpdProtocol.buildFactoryKeySet(" k1 "))
        assertEquals(65, EpdProtocol.buildFactoryKeySet("k".repeat(63)).size)
        assertThrows(IllegalArgumentException::class.java) { EpdProtocol.buildFactoryKeySet("   ") }
        assertThrows(IllegalArgumentException::class.java) { EpdProtocol.buildFactoryKeySet("k".repeat(64)) }
    }

    @Test
    fun parseAcks() {
        assertNull(EpdProtocol.parse(ByteArray(0)))
        assertEquals(Rsp.Ack(0x41, null), EpdProtocol.parse(bytes(0x80, 0x41)))
        // Missing bytes come out as −1 instead of causing an exception.
        assertEquals(Rsp.Ack(-1, null), EpdProtocol.parse(bytes(0x80)))
        assertEquals(Rsp.Ack(0x40, 0x18), EpdProtocol.parse(bytes(0x81, 0x40, 0x18)))
        assertEquals(Rsp.Ack(0x40, -1), EpdProtocol.parse(bytes(0x81, 0x40)))
        assertEquals(Rsp.Ack(-1, -1), EpdProtocol.parse(bytes(0x81)))
    }

    @Test
    fun parseJsonChunksAndOthers() {
        for (type in listOf(0x82, 0x85, 0x88)) {
            assertEquals(Rsp.Json(type, "{}"), EpdProtocol.parse(bytes(type, '{'.code, '}'.code)))
            // The same type codes give Json or Chunk depending on the bytes after the type.
            assertEquals(Rsp.Chunk(type, 1, 3, bytes('x'.code)), EpdProtocol.parse(bytes(type, 1, 3, 'x'.code)))
            assertEquals(Rsp.Json(type, ""), EpdProtocol.parse(bytes(type)))
        }
        assertEquals(Rsp.Wifi("ok"), EpdProtocol.parse(bytes(0x86, 'o'.code, 'k'.code)))
        assertEquals(0x83, (EpdProtocol.parse(bytes(0x83, 5)) as Rsp.Other).type)
    }

    @Test
    fun textsFallBack() {
        assertEquals("设备已被服务器停用（403）", EpdProtocol.errText(0x0B))
        assertEquals("未知错误 127", EpdProtocol.errText(0x7F))
        assertEquals("配置成功", EpdProtocol.provText(0))
        assertEquals("配网失败（错误码 153）", EpdProtocol.provText(0x99))
        assertEquals("FACTORY_RESET", EpdProtocol.opText(0x46))
        // An opcode with no name falls back to "OP_0x" and its hex value.
        assertEquals("OP_0x31", EpdProtocol.opText(EpdProtocol.CMD_WAKE_MQTT))
    }
}
