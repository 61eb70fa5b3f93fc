/*
 * Bridges one USB serial port at a time to a uni-app JavaScript layer. init registers the
 * broadcast receivers. open finds the first device with the given vendor id and starts a reader
 * thread that calls onNewData, and close takes it down again. Every event (received data, batch
 * start, read errors, device attach and detach) is wrapped as a {type, data} object and posted to
 * the main thread. There the one callback set by setDataCallback receives it. Received chunks are
 * either forwarded one by one or gathered into batches by a Timer, as chosen by setType and
 * setOutTime, and the reader and Timer threads share the batch fields under this object's lock.
 */
package com.velrotor.usbserial;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.velrotor.usbserial.util.ByteUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UsbSerialManager implements SerialInputOutputManager.Listener {

    /**
     * Action of the PendingIntent broadcast sent when the user answers a permission request; init
     * registers mUsbPermissionActionReceiver for it.
     */
    private final static String ACTION_USB_PERMISSION = "com.velrotor.usbserial.USB_PERMISSION";
    /**
     * The single open port, set only when open succeeds and cleared by close; every port operation
     * below does nothing while it is null.
     */
    private UsbSerialPort mUsbSerialPort = null;
    /**
     * Reader thread that feeds onNewData; started in open and stopped in close before the port
     * itself is closed.
     */
    private SerialInputOutputManager mUsbIoManager = null;

    /**
     * Receives every event posted through mHandler; while it is null, events are dropped when they
     * are handled.
     */
    private UniJSCallback mDataCallback = null;

    /**
     * Answer target for the one outstanding permission request; a second request before the answer
     * replaces it, so only the latest caller is told.
     */
    private UniJSCallback mGrantCallback = null;

    private static UsbSerialManager instance = null;

    /**
     * Lazily creates the shared instance, taking the class lock only while it is still null.
     */
    public static UsbSerialManager getInstance() {
        if (instance == null) {
            synchronized (UsbSerialManager.class) {
                if (instance == null) {
                    instance = new UsbSerialManager();
                }
            }
        }
        return instance;
    }

    private UsbSerialManager() {
    }

    /**
     * Needed before attach, detach or permission broadcasts can reach JS; the app proxy calls it
     * from the main process's onCreate.
     */
    public void init(Context context) {
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usbFilter.setPriority(Integer.MAX_VALUE);
        context.registerReceiver(mUsbBroadcastReceiver, usbFilter);

        IntentFilter usbPermissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
        context.registerReceiver(mUsbPermissionActionReceiver, usbPermissionFilter);
    }

    /**
     * Replaces the event sink; events already queued on the main thread go to whichever callback
     * is set when they are handled.
     */
    public void setDataCallback(UniJSCallback jsCallback) {
        mDataCallback = jsCallback;
    }

    /**
     * Builds one entry per detected serial driver, each {device, ports}, where ports lists the
     * port numbers; returns an empty array when nothing is found.
     */
    public JSONArray getDevices(Context context) {
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        JSONArray array = new JSONArray();
        if (drivers != null && drivers.size() > 0) {
            for (int i = 0; i < drivers.size(); i++) {
                UsbSerialDriver driver = drivers.get(i);
                JSONObject obj = new JSONObject();
                obj.put("device", convertUsbDevice(driver.getDevice()));
                obj.put("ports", convertUsbSerialPorts(driver.getPorts()));
                array.add(obj);
            }
        }
        return array;
    }

    /**
     * Checks only the first driver whose device has this vendor id; returns false when none
     * matches.
     */
    public boolean hasUsbPermission(Context context, int vendorId) {
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        UsbSerialDriver driver = getUsbSerialDriver(usbManager, vendorId);
        if (driver != null) {
            if (driver.getDevice() != null) {
                return usbManager.hasPermission(driver.getDevice());
            }
        }
        return false;
    }

    /**
     * Three outcomes: with no matching device nothing is invoked; an already granted device gets
     * true at once; otherwise the system dialog is shown and the answer arrives later through
     * mUsbPermissionActionReceiver.
     */
    public void grantUsbPermission(Context context, int vendorId, UniJSCallback jsCallback) {
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        UsbSerialDriver driver = getUsbSerialDriver(usbManager, vendorId);
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        if (driver != null) {
            if (driver.getDevice() != null) {
                if (!usbManager.hasPermission(driver.getDevice())) {
                    //授权
                    mGrantCallback = jsCallback;
                    // The callback is stored before the request so the receiver finds it when the
                    // answer arrives.
                    usbManager.requestPermission(driver.getDevice(), permissionIntent);
                } else if (jsCallback != null) {
                    jsCallback.invoke(true);
                }
            }
        }
    }

    /**
     * Returns true at once while any port is open, even for another vendor or port number, because
     * only one port is held.
     */
    public boolean open(Context context, int vendorId, int port) {
        if (mUsbSerialPort != null) return true;
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        UsbSerialDriver driver = getUsbSerialDriver(usbManager, vendorId);

        if (driver != null) {
            UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
            if (connection == null) return false;
            // The port is picked by its reported port number, not by list position; with no match
            // the connection just opened is closed before returning false.
            UsbSerialPort serialPort = getUsbSerialPort(driver.getPorts(), port);
            if (serialPort == null) {
                connection.close();
                return false;
            }
            //open所需要的参数，波特率，校验位等后面再做处理
            try {
                serialPort.open(connection);
                mUsbIoManager = new SerialInputOutputManager(serialPort, this);
                mUsbIoManager.start();
                // Assigned last, so a failure in serialPort.open leaves the manager in the closed
                // state.
                mUsbSerialPort = serialPort;
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Stops the reader, closes the port and resets batching; with nothing open, only the batch
     * state is reset.
     */
    public void close() {
        if (mUsbIoManager != null) {
            mUsbIoManager.stop();
            mUsbIoManager = null;
        }
        if (mUsbSerialPort != null) {
            try {
                mUsbSerialPort.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mUsbSerialPort = null;
        }
        // Cancels a running batch timer and clears the batching state, so the first chunk after the
        // next open starts a new timer on empty buffers. A batch not yet sent is dropped.
        synchronized (this) {
            if (timer != null) timer.cancel();
            timerIsStart = false;
            idleTicks = 0;
            intervalHex = "";
            intervalString = "";
            currentString = "";
        }
    }

    /**
     * Applies line settings to the open port; does nothing when closed, and an IOException is only
     * logged.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        if (mUsbSerialPort != null) {
            try {
                mUsbSerialPort.setParameters(baudRate, dataBits, stopBits, parity);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setBreak(boolean value) {
        if (mUsbSerialPort != null) {
            try {
                mUsbSerialPort.setBreak(value);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setDTR(boolean value) {
        if (mUsbSerialPort != null) {
            try {
                mUsbSerialPort.setDTR(value);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The line getters return false both when no port is open and when the read fails, so false
     * alone does not prove the line is low.
     */
    public boolean getDTR() {
        if (mUsbSerialPort != null) {
            try {
                return mUsbSerialPort.getDTR();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void setRTS(boolean value) {
        if (mUsbSerialPort != null) {
            try {
                mUsbSerialPort.setRTS(value);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean getRTS() {
        if (mUsbSerialPort != null) {
            try {
                return mUsbSerialPort.getRTS();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean getCTS() {
        if (mUsbSerialPort != null) {
            try {
                return mUsbSerialPort.getCTS();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    public boolean getDSR() {
        if (mUsbSerialPort != null) {
            try {
                return mUsbSerialPort.getDSR();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Sends bytes with iTimeout as the write timeout; with no port open the data is discarded, and
     * a failed write is only logged.
     */
    public void writeData(byte[] data, int iTimeout) {
        if (mUsbSerialPort != null) {
            try {
                mUsbSerialPort.write(data, iTimeout);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null device yields an empty object, so the receivers always pass an object to JS.
     */
    private JSONObject convertUsbDevice(UsbDevice usbDevice) {
        JSONObject obj = new JSONObject();
        if (usbDevice != null) {
            obj.put("deviceId", usbDevice.getDeviceId());
            obj.put("deviceName", usbDevice.getDeviceName());
            obj.put("vendorId", usbDevice.getVendorId());
            obj.put("deviceClass", usbDevice.getDeviceClass());
            obj.put("deviceProtocol", usbDevice.getDeviceProtocol());
            obj.put("deviceSubclass", usbDevice.getDeviceSubclass());
            obj.put("productId", usbDevice.getProductId());
            obj.put("productName", usbDevice.getProductName());
            obj.put("manufacturerName", usbDevice.getManufacturerName());
            obj.put("interfaceCount", usbDevice.getInterfaceCount());
            obj.put("configurationCount", usbDevice.getConfigurationCount());
        }
        return obj;
    }

    private List<Integer> convertUsbSerialPorts(List<UsbSerialPort> ports) {
        List<Integer> array = new ArrayList<Integer>();
        if (ports != null && ports.size() > 0) {
            for (UsbSerialPort serialPort : ports) {
                array.add(serialPort.getPortNumber());
            }
        }
        return array;
    }

    /**
     * Returns the first driver, in prober order, whose device vendor id equals vendorId; product
     * id is not compared, so two devices from one vendor resolve to the earlier one.
     */
    private UsbSerialDriver getUsbSerialDriver(UsbManager usbManager, int vendorId) {
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        if (!drivers.isEmpty()) {
            UsbSerialDriver driver = null;
            for (int i = 0; i < drivers.size(); i++) {
                driver = drivers.get(i);
                UsbDevice usbDevice = driver.getDevice();
                if (usbDevice != null) {
                    if (vendorId == usbDevice.getVendorId()) {
                        return driver;
                    }
                }

            }
        }
        return null;
    }

    /**
     * Matches on getPortNumber, the same numbers getDevices reports in ports.
     */
    private UsbSerialPort getUsbSerialPort(List<UsbSerialPort> ports, int port) {
        if (ports != null && ports.size() > 0) {
            for (UsbSerialPort serialPort : ports) {
                if (serialPort.getPortNumber() == port) {
                    return serialPort;
                }
            }
        }
        return null;
    }

    /**
     * Wraps an event as {type, data} and hands it to mHandler, so the JS callback runs on the main
     * thread whichever thread produced the event.
     */
    private void onKeepAliveCallback(String type, Object data) {
        JSONObject obj = new JSONObject();
        obj.put("type", type);
        obj.put("data", data);
        Message msg = Message.obtain();
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    /**
     * Called on the reader thread for each received chunk; synchronized with the Timer tasks that
     * read and clear the same buffers.
     */
    @Override
    public synchronized void onNewData(final byte[] data) {
        // Text is decoded with the platform default charset; hex comes from ByteUtil.
        String string = new String(data);
        String hex = ByteUtil.byteArrayToString(data);
        // Batching is on only when both the timeout and the mode are positive. Chunks then pile up
        // in intervalHex and intervalString until a Timer flushes them. Otherwise each chunk is
        // sent to JS as soon as it arrives. The reader thread and the Timer thread share the
        // buffers and flags under this object's lock.
        if (outTime > 0 && mtype > 0) {
            intervalHex = intervalHex + hex;
            intervalString = intervalString + string;
            // currentString marks that data arrived since the last Timer tick; the tasks clear it
            // to detect silence.
            currentString = string;
            if (!timerIsStart){
                // Tells JS a batch has begun before the first flush; this event carries no data.
                onKeepAliveCallback("startUpdateValue", null);
                timerIsStart = true;
                // Mode 1 flushes on a fixed period. Every outTime ms the buffers are sent, and a
                // tick with no new data stops the timer. Example with outTime 100: chunks at 0
                // and 50 ms are sent together at 100 ms. If nothing arrives by 200 ms, the timer
                // is cancelled and the next chunk starts a new one.
                if (mtype == 1) {
                    timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (UsbSerialManager.this) {
                                // An empty currentString means the whole last period passed
                                // without a chunk.
                                if (currentString.length() == 0){
                                    timer.cancel();
                                    timerIsStart = false;
                                    intervalHex = "";
                                    intervalString = "";
                                    currentString = "";
                                } else {
                                    JSONObject obj = new JSONObject();
                                    obj.put("hex", intervalHex);
                                    obj.put("string", intervalString);
                                    onKeepAliveCallback("onNewData", obj);
                                    intervalHex = "";
                                    intervalString = "";
                                    currentString = "";
                                }
                            }
                        }
                    };
                    // The first run comes one full period after the chunk that started the batch.
                    timer.schedule(task, outTime, outTime);
                } else if (mtype == 2) {
                    timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (UsbSerialManager.this) {
                                // Counts ticks since data last arrived. A tick that sees new data
                                // resets the count, so a batch is sent only after outTime silent
                                // ticks in a row. Example with outTime 20: chunks at 0 and 15 ms
                                // and nothing after give one flush at about 35 ms.
                                idleTicks++;
                                // Idle limit reached: send whatever was gathered and end this
                                // batch, so the next chunk starts a new timer.
                                if (outTime == idleTicks) {
                                    if (intervalString.length() > 0) {
                                        JSONObject obj = new JSONObject();
                                        obj.put("hex", intervalHex);
                                        obj.put("string", intervalString);
                                        onKeepAliveCallback("onNewData", obj);
                                    }
                                    timer.cancel();
                                    idleTicks = 0;
                                    timerIsStart = false;
                                    intervalHex = "";
                                    intervalString = "";
                                } else {
                                    // New data since the last tick restarts the idle count.
                                    if (currentString.length() > 0) {
                                        idleTicks = 0;
                                        currentString = "";
                                    }

                                }
                            }
                        }
                    };
                    // The period is 1 ms, so in this mode outTime counts idle milliseconds.
                    timer.schedule(task, 0, 1);
                }

            }
        } else {
            // Unbatched path: each chunk goes out alone with raw bytes, text and hex.
            JSONObject obj = new JSONObject();
            obj.put("data", data);
            obj.put("string", new String(data));
            obj.put("hex", ByteUtil.byteArrayToString(data));
            onKeepAliveCallback("onNewData", obj);
        }
    }

    /**
     * In mode 1 the value sets the flush period when the timer starts; in mode 2 it is the idle
     * limit, read again on every tick.
     */
    public void setOutTime(int time) {
        this.outTime = time;
    }

    /**
     * Batch period or idle limit in milliseconds; zero or negative turns batching off.
     */
    private int outTime = 0;

    public void setType(int type) {
        this.mtype = type;
    }

    /**
     * 1 flushes on a fixed period and 2 flushes after silence; zero or negative sends each chunk
     * at once.
     */
    private int mtype;

    /**
     * Silent 1 ms ticks counted in mode 2; reset by new data and when a batch ends.
     */
    private int idleTicks = 0;

    /**
     * True from the first chunk of a batch until the batch ends, so one Timer is started per
     * batch.
     */
    private boolean timerIsStart;

    /**
     * Timer of the current batch; cancelled by its own task when the batch ends, or by close.
     */
    Timer timer;

    private String intervalString = "";

    private String intervalHex = "";

    private String currentString;

    /**
     * A failure on the reader thread is forwarded to JS with the exception message as data.
     */
    @Override
    public void onRunError(Exception e) {
        onKeepAliveCallback("onRunError", e.getMessage());
    }

    /**
     * Forwards attach and detach of any USB device as device JSON, whether or not a serial driver
     * matches it.
     */
    private BroadcastReceiver mUsbBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                //插入usb设备
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                onKeepAliveCallback("onUsbDeviceAttached", convertUsbDevice(usbDevice));
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                //拔出USB设备
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                onKeepAliveCallback("onUsbDeviceDetached", convertUsbDevice(usbDevice));
            }
        }
    };

    private BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                //授权操作
                Boolean ret = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                // Invoked once, then cleared, so a later broadcast cannot answer the same request
                // twice.
                if (mGrantCallback != null) {
                    mGrantCallback.invoke(ret);
                    mGrantCallback = null;
                }
            }
        }
    };

    /**
     * Main-thread handler; invokeAndKeepAlive keeps the JS callback usable for the next event.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (mDataCallback != null) {
                mDataCallback.invokeAndKeepAlive(msg.obj);
            }
            return false;
        }
    });
}
