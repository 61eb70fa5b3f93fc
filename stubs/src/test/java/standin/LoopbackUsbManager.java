// Stand-in for a USB serial adapter being plugged in and unplugged, and for Android's USB
// permission dialog: a Robolectric shadow of UsbManager. The adapter itself is LoopbackUsbConnection.
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class LoopbackUsbManager extends ShadowUsbManager {

    /** What the person at the permission dialog taps: true for Allow, false for Deny. */
    public static boolean allow = true;

    private static int plugged;

    /**
     * Plugs in a loopback adapter with one CDC data interface (bulk IN and bulk OUT), without
     * permission, and broadcasts the attach as Android does.
     */
    public static UsbDevice plugIn(Context context, int vendorId, int productId) {
        UsbInterface data = new UsbInterface(0, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "loopback", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + ++plugged, vendorId, productId,
                UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0, "Loopback", "USB serial loopback", "1.0",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        usbManager(context).addOrUpdateUsbDevice(device, false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /** Unplugs the adapter: every transfer on its open connection fails from now on. */
    public static void unplug(Context context, UsbDevice device) {
        usbManager(context).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    static boolean isPlugged(UsbDevice device) {
        return usbManager(RuntimeEnvironment.getApplication()).getDeviceList().containsValue(device);
    }

    private static LoopbackUsbManager usbManager(Context context) {
        return Shadow.extract(context.getSystemService(UsbManager.class));
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        if (allow) {
            grantPermission(device);
        }
        Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow);
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        ((LoopbackUsbConnection) Shadow.extract(connection)).device = device;
        return connection;
    }
}
