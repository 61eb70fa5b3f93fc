// Stand-in for the USB serial driver library (usb-serial-for-android): reads a port on its own
// thread and hands what it reads to a listener.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

    public interface Listener {

        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private static final int READ_TIMEOUT = 100;

    private final UsbSerialPort port;
    private final Listener listener;
    private final byte[] buffer = new byte[4096];
    private volatile boolean stopped;
    private Thread thread;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void start() {
        thread = new Thread(this, "SerialInputOutputManager");
        thread.start();
    }

    /**
     * Returns once the reader thread has ended, so the port can be closed after it.
     */
    public void stop() {
        stopped = true;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        try {
            while (!stopped) {
                int length = port.read(buffer, READ_TIMEOUT);
                if (length > 0) {
                    listener.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (IOException e) {
            if (!stopped) {
                listener.onRunError(e);
            }
        }
    }
}
