// Stand-in for a USB serial adapter with a loopback plug, as a Robolectric shadow of
// UsbDeviceConnection: what comes in on bulk OUT goes back on bulk IN in the same chunks, RTS is wired
// to CTS and DTR to DSR, and it prints each request it gets. Once unplugged, every transfer fails.
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class LoopbackUsbConnection extends ShadowUsbDeviceConnection {

    private static final String[] PARITY = {"none", "odd", "even", "mark", "space"};
    private static final String[] STOP_BITS = {"1", "1.5", "2"};

    UsbDevice device;
    private final LinkedBlockingDeque<byte[]> looped = new LinkedBlockingDeque<>();
    private int lines;

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
            int length, int timeout) {
        if (!LoopbackUsbManager.isPlugged(device)) {
            return -1;
        }
        switch (request) {
            case 0x20: // SET_LINE_CODING: baud (little-endian), stop bits, parity, data bits
                int baud = buffer[0] & 0xFF | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16 | buffer[3] << 24;
                System.out.println("device: line coding " + baud + " baud, " + buffer[6] + " data bits, parity "
                        + PARITY[buffer[5]] + ", " + STOP_BITS[buffer[4]] + " stop bits");
                break;
            case 0x22: // SET_CONTROL_LINE_STATE: bit 0 DTR, bit 1 RTS
                lines = value;
                System.out.println("device: DTR " + ((value & 1) != 0) + ", RTS " + ((value & 2) != 0));
                break;
            case 0x23: // SEND_BREAK
                System.out.println("device: break " + (value != 0 ? "on" : "off"));
                break;
            case 0x24: // modem status: bit 0 CTS (wired to RTS), bit 1 DSR (wired to DTR)
                buffer[0] = (byte) ((lines >> 1 & 1) | (lines & 1) << 1);
                return 1;
            default:
                return -1;
        }
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (!LoopbackUsbManager.isPlugged(device)) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] chunk = Arrays.copyOf(buffer, length);
            StringBuilder hex = new StringBuilder("device: loops back");
            for (byte b : chunk) {
                hex.append(String.format(" %02X", b));
            }
            System.out.println(hex);
            looped.add(chunk);
            return length;
        }
        byte[] chunk;
        try {
            chunk = looped.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return -1;
        }
        if (chunk == null) {
            return 0;
        }
        int count = Math.min(length, chunk.length);
        System.arraycopy(chunk, 0, buffer, 0, count);
        if (count < chunk.length) {
            looped.addFirst(Arrays.copyOfRange(chunk, count, chunk.length));
        }
        return count;
    }
}
