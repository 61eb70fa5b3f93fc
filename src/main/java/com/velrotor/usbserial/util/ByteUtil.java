/*
 * Converts between byte arrays and hex text, builds unsigned big-endian integers from bytes, turns
 * fastjson arrays into byte arrays, and frames outgoing packets by copying a payload into a new
 * buffer and appending a check value. Every method is static and keeps no state. Each one-argument
 * overload handles null and then passes the whole array to its offset-and-length version.
 */
package com.velrotor.usbserial.util;

import com.alibaba.fastjson.JSONArray;

// 字节工具类
public class ByteUtil {
    /**
     * 16进制字符串转byte[]
     */
    public static byte[] hexToByte(String hexstr) {
        int intVal = 0x00;
        int m = 0, n = 1;
        // An odd trailing character is dropped. Each pair goes through Integer.decode, so "1AFF"
        // gives {0x1A, (byte)0xFF}, and a pair that is not hex throws NumberFormatException.
        int len = hexstr.length() / 2;
        byte[] ret = new byte[len];
        for (int i = 0; i < len; i++) {
            m = i * 2 + 1;
            n = m + 1;
            intVal = Integer.decode("0x" + hexstr.substring(i * 2, m) + hexstr.substring(m, n));
            ret[i] = (byte) intVal;
        }
        return ret;
    }

    /**
     * 字节数组转16进制字符串
     *
     * @param bytes 需要转换的byte数组
     * @return HexString
     */
    public static String byteArrayToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        return byteArrayToString(bytes, 0, bytes.length);
    }

    /**
     * 字节数组转16进制字符串
     *
     * @param bytes  需要转换的byte数组
     * @param offset 偏移量
     * @param length 要转换的长度
     * @return HexString
     */
    public static String byteArrayToString(byte[] bytes, int offset, int length) {
        if (bytes == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        // The loop stops at the array end or at offset + length, whichever comes first, so a
        // length that runs past the array is cut short instead of failing.
        for (int i = offset; i < bytes.length && i < offset + length; i++) {
            int tmp = bytes[i];
            // Adding 256 maps a signed byte into 0..255, so -1 becomes 255. The zero padding keeps
            // every byte at two digits, so {0x0A, -1} gives "0AFF".
            while (tmp < 0) {
                tmp += 256;
            }
            if (tmp < 16) sb.append("0");
            sb.append(Integer.toString(tmp, 16));
        }

        return sb.toString().toUpperCase();
    }

    public static String byteArrayToformatString(byte[] bytes) {
        if (bytes == null)
            return null;
        return byteArrayToformatString(bytes, 0, bytes.length);
    }

    public static String byteArrayToformatString(byte[] bytes, int offset, int length) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < bytes.length && i < offset + length; i++) {
            int tmp = bytes[i];
            while (tmp < 0) {
                tmp += 256;
            }
            // A space goes before every byte except the first, so {0x0A, -1} gives "0A FF".
            if (i > offset)
                sb.append(" ");
            if (tmp < 16)
                sb.append("0");
            sb.append(Integer.toString(tmp, 16));
        }

        return sb.toString().toUpperCase();
    }

    public static int getValue(byte high, byte low) {
        int data1 = byteToInt(high);
        int data2 = byteToInt(low);
        // The first byte is the high one: (0x12, 0x34) gives 0x1234, which is 4660.
        return data1 << 8 | data2;
    }

    public static int getValue(byte b1, byte b2, byte b3) {
        int data1 = byteToInt(b1);
        int data2 = byteToInt(b2);
        int data3 = byteToInt(b3);
        return (data1 << 16) | (data2 << 8) | data3;
    }

    public static long getValue(byte b1, byte b2, byte b3, byte b4) {
        // Using long keeps the result unsigned when the first byte is high: (0xFF, 0, 0, 0) gives
        // 4278190080 rather than a negative int.
        long data1 = byteToInt(b1);
        long data2 = byteToInt(b2);
        long data3 = byteToInt(b3);
        long data4 = byteToInt(b4);
        return (data1 << 24) | (data2 << 16) | (data3 << 8) | data4;
    }

    public static int byteToInt(byte b) {
        return b < 0 ? b + 256 : b;
    }

    public static byte[] jsonArrayToBytes(JSONArray arr) {
        return jsonArrayToBytes(arr, null);
    }

    /**
     * A null array returns dv as given, and the one-argument overload passes null for it.
     */
    public static byte[] jsonArrayToBytes(JSONArray arr, byte[] dv) {
        if (arr != null) {
            byte[] data = new byte[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                data[i] = arr.getByteValue(i);
            }
            return data;
        }
        return dv;
    }

    /**
     * 计算每个数据包中的校验字节
     * <p>校验字节 = -(各字节之和)，按单字节截断
     */
    public static byte getCheckSum8Value(byte[] data) {
        if (data == null) {
            return 0;
        }

        return getCheckSum8Value(data, 0, data.length);
    }

    public static byte getCheckSum8Value(byte[] data, int offset, int length) {
        byte checkSum = 0;
        if ((data == null) || (data.length <= 0)) {
            return 0;
        }

        for (int i = offset; i < data.length && i < offset + length; i++) {
            // The byte sum wraps modulo 256. Negating it means the data plus this checksum sums to
            // zero modulo 256, so {0x01, 0x02} gives 0xFD. Null or empty input gives 0.
            checkSum += data[i];
        }
        // 取补码（求负）
        checkSum = (byte) (~checkSum + 1);

        return checkSum;
    }

    /**
     * 给数据包添加两字节校验和及结束字节0xAA
     */
    public static byte[] generateCheckSumData(byte[] data) {
        if ((data == null) || (data.length <= 0)) {
            return null;
        }

        byte[] buffer = new byte[data.length + 3];
        int checkSum = 0;

        for (int i = 0; i < data.length; i++) {
            buffer[i] = data[i];
            int b = data[i];
            // The sum is kept unsigned in an int and then negated, and only its low 16 bits are
            // written. {0x01, 0x02} sums to 3 and gives {01, 02, FF, FD, AA}. Null or empty input
            // returns null.
            checkSum += (b < 0 ? b + 256 : b);
        }
        // 取补码（求负）
        checkSum = ~checkSum + 1;
        // 取高八位
        byte checkSumHigh = (byte) (checkSum >> 8);
        // 取低八位
        byte checkSumLow = (byte) (checkSum & 0xff);
        buffer[data.length] = checkSumHigh;
        buffer[data.length + 1] = checkSumLow;
        buffer[data.length + 2] = (byte) 0xAA;
        return buffer;
    }

    /**
     * 给数据包添加CRC16校验
     */
    public static byte[] generateCRC16Data(byte[] data) {
        if ((data == null) || (data.length <= 0))
            return null;
        byte[] buffer = new byte[data.length + 2];
        // A start value of 0xFFFF with the reflected polynomial 0xA001 matches the CRC-16/MODBUS
        // parameters. The result is appended high byte first, then low byte.
        int crc = 0xffff;

        for (int i = 0; i < data.length; i++) {
            byte b = data[i];
            buffer[i] = b;
            // Only the low byte of the CRC is XORed with the input byte, while the high byte
            // passes through unchanged.
            crc = (crc & 0xff00) + ((crc & 0x00ff) ^ (b & 0xff));
            for (int j = 0; j < 8; j++) {
                int c = crc & 0x01;
                crc = crc >> 1;
                if (c == 1) {
                    crc = crc ^ 0xa001;
                }
            }
        }
        byte crcH = (byte) (crc >> 8);
        byte crcL = (byte) (crc & 0xff);
        buffer[data.length] = crcH;
        buffer[data.length + 1] = crcL;
        return buffer;
    }

    /**
     * 给数据包添加CRC8校验
     */
    public static byte[] generateCRC8Data(byte[] data) {
        // Unlike the CRC16 method, null or empty input is returned as it is instead of null.
        if ((data == null) || (data.length <= 0))
            return data;
        byte[] buffer = new byte[data.length + 1];
        byte crc = 0x00;
        for (int j = 0; j < data.length; j++) {
            buffer[j] = data[j];
            crc ^= data[j];
            for (int i = 0; i < 8; i++) {
                // Both branches mask with 0xff before the unsigned shift so that the sign bits do
                // not shift in. For crc 0x80 the result is 0x40, whereas shifting the promoted
                // byte without the mask would give 0xC0.
                if ((crc & 0x01) != 0) {
                    crc = (byte) ((crc & 0xff) >>> 1);
                    crc ^= 0x8c;
                } else {
                    crc = (byte) ((crc & 0xff) >>> 1);
                }
            }
        }
        buffer[data.length] = crc;
        return buffer;
    }
}
