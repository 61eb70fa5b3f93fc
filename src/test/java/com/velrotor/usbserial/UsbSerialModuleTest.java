/*
 * Drives UsbSerialModule under Robolectric against a simulated loopback USB serial adapter, and
 * checks what reaches its JavaScript callbacks and what the adapter prints. Each test starts from
 * a module loaded through UniAppHost, with a Recorder as its data callback and System.out sent
 * into the device buffer so the adapter's printed requests can be asserted. Helpers plug the
 * adapter in, ask for permission and open a port, then turn the main looper with UniAppHost.pump
 * until answers or events arrive. After each test the port is closed, receive batching is reset,
 * the permission dialog answers Allow again and stdout is restored.
 */
package com.velrotor.usbserial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.LoopbackUsbManager;
import standin.UniAppHost;

@RunWith(RobolectricTestRunner.class)
public class UsbSerialModuleTest {

    /**
     * Vendor id given to the plugged-in adapter; grant and open select the adapter by it, and a
     * different id finds no device.
     */
    private static final int VENDOR = 0x0483;

    private final Recorder events = new Recorder();
    /**
     * Holds everything printed during a test; the adapter prints each control request and each
     * loopback chunk as a line starting with device:.
     */
    private final ByteArrayOutputStream device = new ByteArrayOutputStream();
    /**
     * Saved so that stop can put the real System.out back.
     */
    private final PrintStream stdout = System.out;
    private UsbSerialModule module;
    private UsbDevice adapter;

    /** Keeps what a callback gets; events must come kept alive, on the main thread. */
    private static class Recorder implements UniJSCallback {
        /**
         * One-shot answers passed to invoke, such as the results of grant, open and getUsbDevices.
         */
        final List<Object> got = new ArrayList<>();
        /**
         * Events passed to invokeAndKeepAlive, in arrival order.
         */
        final List<Object> kept = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            got.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Fails the test when an event comes from any thread but the main one, so data read on
            // the reader thread must reach the callback through the main looper.
            assertTrue(Looper.getMainLooper().isCurrentThread());
            kept.add(data);
        }

        JSONObject event(int i) {
            return (JSONObject) kept.get(i);
        }

        List<String> types() {
            List<String> types = new ArrayList<>();
            for (Object event : kept) {
                types.add(((JSONObject) event).getString("type"));
            }
            return types;
        }
    }

    @Before
    public void start() throws Exception {
        // Autoflush puts each printed line into the buffer at once, so the tests can read it
        // straight after the call.
        System.setOut(new PrintStream(device, true));
        module = (UsbSerialModule) UniAppHost.load();
        module.setDataCallback(events);
    }

    @After
    public void stop() {
        // close comes first so an open port's reader does not outlive the test; setReceiveTime(0,
        // 0) undoes the batching set by the mode tests.
        module.close();
        module.setReceiveTime(0, 0);
        // allow is static, so without this a test that denies permission would make later grants
        // fail.
        LoopbackUsbManager.allow = true;
        System.setOut(stdout);
    }

    /**
     * Turns the looper after plugging in so the attach broadcast reaches the module before the
     * test continues.
     */
    private void plugIn() throws InterruptedException {
        adapter = LoopbackUsbManager.plugIn(RuntimeEnvironment.getApplication(), VENDOR, 0x5740);
        UniAppHost.pump(20);
    }

    /** Runs the main looper until that many events have arrived, for two seconds at most. */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 200 && events.kept.size() < count; i++) {
            UniAppHost.pump(10);
        }
    }

    private Object grant(int vendorId) throws InterruptedException {
        Recorder answer = new Recorder();
        module.grantUsbPermission(vendorId, answer);
        UniAppHost.pump(20);
        // Gives null when no answer arrived during the pump; noDeviceForTheVendor depends on that
        // null.
        return answer.got.isEmpty() ? null : answer.got.get(0);
    }

    private Object open(int vendorId, int port) throws InterruptedException {
        Recorder answer = new Recorder();
        module.open(vendorId, port, answer);
        for (int i = 0; i < 100 && answer.got.isEmpty(); i++) {
            UniAppHost.pump(10);
        }
        // Waits up to 100 turns of 10 ms; when no answer came, get(0) throws
        // IndexOutOfBoundsException and fails the test.
        return answer.got.get(0);
    }

    private void openAdapter() throws InterruptedException {
        plugIn();
        assertEquals(true, grant(VENDOR));
        assertEquals(true, open(VENDOR, 0));
        // Drops the attach event so that the event lists in the tests hold only what comes after
        // the open.
        events.kept.clear();
    }

    @Test
    public void appStartRegistersTheReceivers() {
        List<String> actions = new ArrayList<>();
        // Gathers the actions of every receiver registered with the application; other receivers
        // may be present, so only containment is checked.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            wrapper.getIntentFilter().actionsIterator().forEachRemaining(actions::add);
        }
        assertTrue(actions.containsAll(Arrays.asList(UsbManager.ACTION_USB_DEVICE_ATTACHED,
                UsbManager.ACTION_USB_DEVICE_DETACHED, "com.velrotor.usbserial.USB_PERMISSION")));
    }

    @Test
    public void plugAndUnplugReachTheDataCallback() throws Exception {
        plugIn();
        LoopbackUsbManager.unplug(RuntimeEnvironment.getApplication(), adapter);
        UniAppHost.pump(20);
        // Event 0 is the attach and event 1 the detach; the detach carries the vendor id and the
        // attach the product name the adapter was built with.
        assertEquals(Arrays.asList("onUsbDeviceAttached", "onUsbDeviceDetached"), events.types());
        assertEquals(VENDOR, events.event(1).getJSONObject("data").getIntValue("vendorId"));
        assertEquals("USB serial loopback", events.event(0).getJSONObject("data").getString("productName"));
    }

    @Test
    public void listsDevicesWithTheirPorts() throws Exception {
        assertEquals(0, getUsbDevices().size());
        plugIn();
        JSONArray devices = getUsbDevices();
        assertEquals(1, devices.size());
        // The device object must have exactly 11 members, so adding or removing a field in the
        // module's device JSON breaks this line.
        assertEquals(11, devices.getJSONObject(0).getJSONObject("device").size());
        assertEquals(0x5740, devices.getJSONObject(0).getJSONObject("device").getIntValue("productId"));
        // The adapter has one CDC data interface, so port 0 is its only port.
        assertEquals(Arrays.asList(0), devices.getJSONObject(0).get("ports"));
    }

    private JSONArray getUsbDevices() {
        Recorder answer = new Recorder();
        module.getUsbDevices(answer);
        return (JSONArray) answer.got.get(0);
    }

    @Test
    public void permissionIsAskedThenHeld() throws Exception {
        plugIn();
        // plugIn adds the device without permission, so the first check is false.
        assertFalse(module.hasUsbPermission(VENDOR));
        assertEquals(true, grant(VENDOR));
        assertTrue(module.hasUsbPermission(VENDOR));
        // Held: true at once, with no request and no looper turn.
        Recorder answer = new Recorder();
        module.grantUsbPermission(VENDOR, answer);
        assertEquals(Arrays.asList(true), answer.got);
    }

    @Test
    public void deniedPermissionAnswersFalseOnce() throws Exception {
        plugIn();
        LoopbackUsbManager.allow = false;
        Recorder answer = new Recorder();
        module.grantUsbPermission(VENDOR, answer);
        UniAppHost.pump(20);
        // A later permission broadcast no longer reaches the answered callback.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.velrotor.usbserial.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        UniAppHost.pump(20);
        // Only the single false answer is kept; the later broadcast claiming a grant adds nothing.
        assertEquals(Arrays.asList(false), answer.got);
        assertFalse(module.hasUsbPermission(VENDOR));
    }

    @Test
    public void noDeviceForTheVendor() throws Exception {
        plugIn();
        assertFalse(module.hasUsbPermission(0x1234));
        // When no device matches, grant gives no answer and so returns null, while open answers
        // false.
        assertEquals(null, grant(0x1234));
        assertEquals(false, open(0x1234, 0));
    }

    @Test
    public void openCloseAndOpenAgain() throws Exception {
        openAdapter();
        assertEquals(false, module.getDTR());
        module.setDTR(true);
        // Opening the port that is already open answers true and leaves DTR high.
        assertEquals(true, open(VENDOR, 0));
        assertTrue(module.getDTR());
        module.close();
        // With the port closed, getDTR answers false.
        assertFalse(module.getDTR());
        assertEquals(true, open(VENDOR, 0));
        module.writeString("again", 1000);
        await(1);
        assertEquals("again", events.event(0).getJSONObject("data").getString("string"));
        // The reader has stopped with the port: unplugging now gives no read error.
        module.close();
        LoopbackUsbManager.unplug(RuntimeEnvironment.getApplication(), adapter);
        UniAppHost.pump(200);
        assertEquals(Arrays.asList("onNewData", "onUsbDeviceDetached"), events.types());
    }

    @Test
    public void portTheDeviceLacksDoesNotOpen() throws Exception {
        plugIn();
        grant(VENDOR);
        // The adapter only has port 0, so asking for port 1 answers false.
        assertEquals(false, open(VENDOR, 1));
    }

    @Test
    public void lineParametersAndBreakReachTheDevice() throws Exception {
        openAdapter();
        // Arguments are baud, data bits, stop bits and parity; stop bits 2 and parity 2 appear in
        // the adapter's print as 2 stop bits and parity even.
        module.setParameters(9600, 7, 2, 2);
        module.setBreak(true);
        module.setBreak(false);
        String got = device.toString();
        assertTrue(got, got.contains("device: line coding 9600 baud, 7 data bits, parity even, 2 stop bits"));
        // The two break lines must be adjacent, so nothing else reaches the adapter between them.
        assertTrue(got, got.contains("device: break on" + System.lineSeparator() + "device: break off"));
    }

    @Test
    public void controlLinesLoopBack() throws Exception {
        openAdapter();
        module.setDTR(true);
        // The adapter wires DTR to DSR and RTS to CTS, so getDSR and getCTS read the other lines
        // back through a modem status request.
        assertTrue(module.getDTR() && module.getDSR() && !module.getRTS() && !module.getCTS());
        module.setRTS(true);
        // The port sends both line bits together, so clearing DTR sends RTS as 1 again and CTS
        // stays high.
        module.setDTR(false);
        assertTrue(!module.getDTR() && !module.getDSR() && module.getRTS() && module.getCTS());
    }

    @Test
    public void lineCallsWithNoPortOpenDoNothing() throws Exception {
        plugIn();
        module.setParameters(9600, 8, 1, 0);
        module.setBreak(true);
        module.setDTR(true);
        module.setRTS(true);
        module.writeString("lost", 1000);
        // With no port open, each setter and write reaches nothing and each getter answers false.
        assertFalse(module.getDTR() || module.getRTS() || module.getCTS() || module.getDSR());
        assertFalse(device.toString(), device.toString().contains("device:"));
    }

    @Test
    public void writtenBytesTextAndHexComeBack() throws Exception {
        openAdapter();
        // Waiting for each event before the next write keeps event i matched to write i.
        module.writeData(new byte[] {1, 2, (byte) 0xFF}, 1000);
        await(1);
        module.writeString("hi", 1000);
        await(2);
        module.writeHex("0aff", 1000);
        await(3);
        assertEquals(Arrays.asList("onNewData", "onNewData", "onNewData"), events.types());
        JSONObject bytes = events.event(0).getJSONObject("data");
        assertTrue(Arrays.equals(new byte[] {1, 2, (byte) 0xFF}, (byte[]) bytes.get("data")));
        // The hex form is upper case with no separators.
        assertEquals("0102FF", bytes.getString("hex"));
        assertEquals("hi", events.event(1).getJSONObject("data").getString("string"));
        // writeHex parses 0aff into the bytes 0A and FF, which come back as the upper-case hex
        // 0AFF.
        assertEquals("0AFF", events.event(2).getJSONObject("data").getString("hex"));
    }

    @Test
    public void emptyTextOrHexSendsNothing() throws Exception {
        openAdapter();
        module.writeString("", 1000);
        module.writeHex("", 1000);
        UniAppHost.pump(150);
        // Empty text and hex never reach the bulk OUT endpoint: no event arrives within 150 ms and
        // no loops back line is printed.
        assertEquals(0, events.kept.size());
        assertFalse(device.toString().contains("loops back"));
    }

    @Test
    public void modeOneJoinsEachPeriodAndStopsWhenIdle() throws Exception {
        openAdapter();
        module.writeString("before", 1000);
        await(1);
        // In mode 1 with 300, chunks arriving while the timer runs are joined and delivered once
        // per period, and each new batch first yields startUpdateValue; this gives the event
        // sequence before, start, ab, start, c.
        module.setReceiveTime(1, 300);
        module.writeString("a", 1000);
        module.writeString("b", 1000);
        await(3);
        // A period with nothing stops the timer, so the next chunk starts a new batch.
        UniAppHost.pump(600);
        module.writeString("c", 1000);
        await(5);
        assertEquals(Arrays.asList("onNewData", "startUpdateValue", "onNewData", "startUpdateValue", "onNewData"),
                events.types());
        assertEquals("ab", events.event(2).getJSONObject("data").getString("string"));
        // 6162 is the hex of a and b joined, so the hex is built over the whole batch.
        assertEquals("6162", events.event(2).getJSONObject("data").getString("hex"));
        assertEquals("c", events.event(4).getJSONObject("data").getString("string"));
    }

    @Test
    public void modeOneKeepsEveryChunkThatArrivesWhileATickFlushes() throws Exception {
        openAdapter();
        // A 1 ms period makes flush ticks overlap the stream of arrivals.
        module.setReceiveTime(1, 1);
        StringBuilder sent = new StringBuilder();
        for (int i = 0; i < 1000; i++) {
            module.writeString(i + ",", 1000);
            sent.append(i).append(',');
        }
        StringBuilder got = new StringBuilder();
        for (int i = 0; i < 200 && got.length() < sent.length(); i++) {
            UniAppHost.pump(10);
            got.setLength(0);
            for (Object event : events.kept) {
                JSONObject data = ((JSONObject) event).getJSONObject("data");
                // Events with no data member, such as startUpdateValue, add nothing to the joined
                // text.
                got.append(data == null ? "" : data.getString("string"));
            }
        }
        // Text joined from all events, in order, must equal what was sent, so no chunk may be lost
        // or reordered between a flush and a new arrival.
        assertEquals(sent.toString(), got.toString());
    }

    @Test
    public void modeTwoJoinsAllUntilTheLineIsIdle() throws Exception {
        openAdapter();
        // In mode 2 with 300, each chunk restarts the idle wait, so a and b, sent 150 ms apart,
        // stay in one batch.
        module.setReceiveTime(2, 300);
        module.writeString("a", 1000);
        UniAppHost.pump(150);
        module.writeString("b", 1000);
        UniAppHost.pump(150);
        // After 300 ms in total only startUpdateValue has come, because b restarted the wait.
        assertEquals(Arrays.asList("startUpdateValue"), events.types());
        await(2);
        assertEquals(Arrays.asList("startUpdateValue", "onNewData"), events.types());
        assertEquals("ab", events.event(1).getJSONObject("data").getString("string"));
    }

    @Test
    public void unplugWhileOpenIsARunError() throws Exception {
        openAdapter();
        LoopbackUsbManager.unplug(RuntimeEnvironment.getApplication(), adapter);
        await(2);
        int error = events.types().indexOf("onRunError");
        // Once unplugged, the adapter answers the reader's bulk transfer with -1, so the port
        // throws Read failed: -1, and that message becomes the event's data.
        assertEquals("Read failed: -1", events.event(error).getString("data"));
        // The two events are the detach and the run error, whose order is not fixed, hence the use
        // of indexOf.
        assertEquals(2, events.kept.size());
    }
}
