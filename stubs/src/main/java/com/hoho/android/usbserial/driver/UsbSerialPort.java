// Stand-in for the USB serial driver library (usb-serial-for-android): a CDC-ACM style serial port
// on one CDC data interface, driven by USB transfers on Android's UsbDeviceConnection.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {

    private static final int CONTROL_TIMEOUT = 1000;
    // Class requests to the interface, host to device and device to host.
    private static final int REQUEST_TYPE_OUT = 0x21;
    private static final int REQUEST_TYPE_IN = 0xA1;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int SEND_BREAK = 0x23;
    // Not a CDC request: the adapter answers it with one byte, bit 0 CTS and bit 1 DSR.
    private static final int GET_MODEM_STATUS = 0x24;

    private final UsbInterface usbInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private final int portNumber;
    private UsbDeviceConnection connection;
    private boolean dtr;
    private boolean rts;

    UsbSerialPort(UsbInterface usbInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint, int portNumber) {
        this.usbInterface = usbInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
        this.portNumber = portNumber;
    }

    public int getPortNumber() {
        return portNumber;
    }

    /**
     * The stub does not refuse a port that is already open, whereas the library throws an
     * IOException.
     */
    public void open(UsbDeviceConnection connection) throws IOException {
        if (!connection.claimInterface(usbInterface, true)) {
            throw new IOException("Could not claim interface " + usbInterface.getId());
        }
        this.connection = connection;
    }

    /**
     * A second close throws a NullPointerException in this stub, whereas the library throws an
     * IOException saying the port is already closed.
     */
    public void close() throws IOException {
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
    }

    /**
     * The stub sends src in a single bulk transfer, whereas the library splits larger writes into
     * chunks the size of its write buffer.
     */
    public void write(byte[] src, int timeout) throws IOException {
        check(connection.bulkTransfer(writeEndpoint, src, src.length, timeout), "Write");
    }

    /**
     * Waits up to timeout ms for data and gives the number of bytes read into dest, 0 when none
     * came.
     */
    public int read(byte[] dest, int timeout) throws IOException {
        if (connection == null) {
            throw new IOException("Port closed");
        }
        return check(connection.bulkTransfer(readEndpoint, dest, dest.length, timeout), "Read");
    }

    /**
     * stopBits: 1, 2, or 3 for 1.5. parity: 0 none, 1 odd, 2 even, 3 mark, 4 space. dataBits: 5 to
     * 8 or 16.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        int charFormat = stopBits == 1 ? 0 : stopBits == 3 ? 1 : stopBits == 2 ? 2 : -1;
        if (baudRate <= 0 || charFormat < 0 || parity < 0 || parity > 4
                || (dataBits < 5 || dataBits > 8) && dataBits != 16) {
            throw new IOException("Unsupported line coding: " + baudRate + " baud, " + dataBits
                    + " data bits, stop bits " + stopBits + ", parity " + parity);
        }
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) charFormat, (byte) parity, (byte) dataBits};
        control(SET_LINE_CODING, 0, coding);
    }

    public void setBreak(boolean value) throws IOException {
        control(SEND_BREAK, value ? 0xFFFF : 0, null);
    }

    public void setDTR(boolean value) throws IOException {
        control(SET_CONTROL_LINE_STATE, (value ? 1 : 0) | (rts ? 2 : 0), null);
        dtr = value;
    }

    public boolean getDTR() throws IOException {
        return dtr;
    }

    public void setRTS(boolean value) throws IOException {
        control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (value ? 2 : 0), null);
        rts = value;
    }

    public boolean getRTS() throws IOException {
        return rts;
    }

    public boolean getCTS() throws IOException {
        return (modemStatus() & 1) != 0;
    }

    public boolean getDSR() throws IOException {
        return (modemStatus() & 2) != 0;
    }

    private int modemStatus() throws IOException {
        byte[] status = new byte[1];
        check(connection.controlTransfer(REQUEST_TYPE_IN, GET_MODEM_STATUS, 0, usbInterface.getId(),
                status, status.length, CONTROL_TIMEOUT), "Modem status request");
        return status[0];
    }

    private void control(int request, int value, byte[] data) throws IOException {
        check(connection.controlTransfer(REQUEST_TYPE_OUT, request, value, usbInterface.getId(),
                data, data == null ? 0 : data.length, CONTROL_TIMEOUT), "Control request " + request);
    }

    private static int check(int result, String what) throws IOException {
        if (result < 0) {
            throw new IOException(what + " failed: " + result);
        }
        return result;
    }
}
