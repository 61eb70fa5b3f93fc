/*
 * Checks ByteUtil's conversions between bytes and hex text, its unsigned big-endian values and its
 * JSON array reading, as well as its checksum and CRC framing, each against worked values and
 * against null or empty input.
 */
package com.velrotor.usbserial.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONArray;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class ByteUtilTest {

    /**
     * The usual check string for CRC algorithms, as ASCII bytes.
     */
    private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void hexTextBothWays() {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x01};
        assertArrayEquals(bytes, ByteUtil.hexToByte("0Aff01"));
        // An odd trailing character is dropped.
        assertArrayEquals(new byte[] {0x0A}, ByteUtil.hexToByte("0AF"));
        assertEquals("0AFF01", ByteUtil.byteArrayToString(bytes));
        // The formatted form puts one space between bytes.
        assertEquals("0A FF 01", ByteUtil.byteArrayToformatString(bytes));
        // Ranges start at the offset and are clipped at the array's end.
        assertEquals("FF01", ByteUtil.byteArrayToString(bytes, 1, 5));
        // Offset 1 with length 1 gives one byte.
        assertEquals("FF", ByteUtil.byteArrayToformatString(bytes, 1, 1));
        assertNull(ByteUtil.byteArrayToString(null));
        assertNull(ByteUtil.byteArrayToformatString(null));
    }

    @Test
    public void valuesAreUnsignedBigEndian() {
        assertEquals(0x12FF, ByteUtil.getValue((byte) 0x12, (byte) 0xFF));
        assertEquals(0xFF0102, ByteUtil.getValue((byte) 0xFF, (byte) 0x01, (byte) 0x02));
        // Four bytes give a long, because 0xFF000001 read as unsigned is above the int range.
        assertEquals(0xFF000001L, ByteUtil.getValue((byte) 0xFF, (byte) 0, (byte) 0, (byte) 0x01));
        // 0x80 reads as 128, not as -128.
        assertEquals(128, ByteUtil.byteToInt((byte) 0x80));
    }

    @Test
    public void jsonArrayToBytes() {
        assertArrayEquals(new byte[] {1, (byte) 0xFF}, ByteUtil.jsonArrayToBytes(JSONArray.parseArray("[1, 255]")));
        byte[] fallback = {7};
        // Null input gives the fallback when one is passed, and null otherwise.
        assertArrayEquals(fallback, ByteUtil.jsonArrayToBytes(null, fallback));
        assertNull(ByteUtil.jsonArrayToBytes(null));
    }

    @Test
    public void checkSumsAndFramedPackets() {
        // 0x01 + 0x02 = 3, and 0x100 - 3 = 0xFD, so the bytes plus the checksum sum to 0 mod 256.
        assertEquals((byte) 0xFD, ByteUtil.getCheckSum8Value(new byte[] {0x01, 0x02}));
        // From offset 1, with the length clipped, only 0x02 is summed, giving 0x100 - 2 = 0xFE.
        assertEquals((byte) 0xFE, ByteUtil.getCheckSum8Value(new byte[] {0x01, 0x02}, 1, 9));
        assertEquals(0, ByteUtil.getCheckSum8Value(null));
        // The frame is the data, then 0xFF, the checksum and 0xAA.
        assertArrayEquals(new byte[] {0x01, 0x02, (byte) 0xFF, (byte) 0xFD, (byte) 0xAA},
                ByteUtil.generateCheckSumData(new byte[] {0x01, 0x02}));
        assertNull(ByteUtil.generateCheckSumData(new byte[0]));
        // CRC-16/MODBUS of the check string is 0x4B37, appended high byte first.
        assertEquals("3132333435363738394B37", ByteUtil.byteArrayToString(ByteUtil.generateCRC16Data(CHECK)));
        assertNull(ByteUtil.generateCRC16Data(null));
        // The reflected 0x31 CRC-8 of the check string is 0xA1.
        assertEquals("313233343536373839A1", ByteUtil.byteArrayToString(ByteUtil.generateCRC8Data(CHECK)));
        // Empty input gives an empty array here, while generateCRC16Data gives null for null.
        assertArrayEquals(new byte[0], ByteUtil.generateCRC8Data(new byte[0]));
    }
}
