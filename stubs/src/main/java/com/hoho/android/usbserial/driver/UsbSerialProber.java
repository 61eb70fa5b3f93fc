// Stand-in for the USB serial driver library (usb-serial-for-android): finds the attached devices
// that this package's CDC-ACM style driver can serve.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /**
     * Gives a driver for each device with at least one CDC data interface that has a bulk IN and a
     * bulk OUT endpoint, with one port per such interface, numbered from 0.
     */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            List<UsbSerialPort> ports = new ArrayList<>();
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA) {
                    continue;
                }
                UsbEndpoint readEndpoint = null;
                UsbEndpoint writeEndpoint = null;
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        continue;
                    }
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        readEndpoint = endpoint;
                    } else {
                        writeEndpoint = endpoint;
                    }
                }
                if (readEndpoint != null && writeEndpoint != null) {
                    ports.add(new UsbSerialPort(usbInterface, readEndpoint, writeEndpoint, ports.size()));
                }
            }
            if (!ports.isEmpty()) {
                drivers.add(new UsbSerialDriver(device, ports));
            }
        }
        return drivers;
    }
}
