// Stand-in for the uni-app runtime that loads this plug-in: it reads package.json, starts the hook,
// creates the module for a page (an Activity) and runs the page's calls from a text file, printing
// what each call returns or calls back and every event. Runs under Robolectric as the Android host:
//   mvn -q test -Dtest=UniAppHost [-Dcalls=FILE]
// A calls file holds one JSON array a line, the method's name and then its arguments; lines that
// start with # are comments. attach [vendorId, productId], detach and wait [ms] are the user's part.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.usbserial.util.ByteUtil;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class UniAppHost {

    @Test
    public void run() throws Exception {
        UniModule module = load();
        Application app = RuntimeEnvironment.getApplication();
        UsbDevice device = null;
        String calls = System.getProperty("calls", "stubs/src/test/java/standin/calls.txt");
        for (String line : Files.readAllLines(Paths.get(calls))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            JSONArray call = JSON.parseArray(line);
            switch (call.getString(0)) {
                case "attach":
                    device = LoopbackUsbManager.plugIn(app, call.getIntValue(1), call.getIntValue(2));
                    break;
                case "detach":
                    LoopbackUsbManager.unplug(app, device);
                    break;
                case "wait":
                    pump(call.getLongValue(1));
                    break;
                default:
                    Object result = call(module, call.getString(0), call.subList(1, call.size()).toArray());
                    if (result != null) {
                        System.out.println(call.getString(0) + " " + JSON.toJSONString(result));
                    }
            }
            pump(200);
        }
    }

    /**
     * Starts the plug-in as uni-app does: calls the hook registered in package.json with the
     * Application, then creates the module for a page whose context is an Activity.
     */
    public static UniModule load() throws Exception {
        JSONObject android = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json"))))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        UniAppHookProxy hook = (UniAppHookProxy) Class.forName(android.getString("hooksClass"))
                .getDeclaredConstructor().newInstance();
        hook.onCreate(RuntimeEnvironment.getApplication());
        UniModule module = (UniModule) Class.forName(android.getJSONArray("plugins").getJSONObject(0)
                .getString("class")).getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = new UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        return module;
    }

    /**
     * Calls the module's @UniJSMethod of that name with the page's arguments, each turned into the
     * parameter's type (a JSON array into byte[]). A UniJSCallback parameter gets one that prints
     * what it gets. Gives the value of a uiThread = false method, else null.
     */
    private static Object call(UniModule module, String name, Object[] args) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            UniJSMethod js = method.getAnnotation(UniJSMethod.class);
            if (js == null || !method.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == UniJSCallback.class) {
                    values[i] = printing(name.equals("setDataCallback") ? "event" : name);
                } else if (types[i] == byte[].class) {
                    values[i] = ByteUtil.jsonArrayToBytes((JSONArray) args[i]);
                } else {
                    values[i] = JSON.parseObject(JSON.toJSONString(args[i]), types[i]);
                }
            }
            Object result = method.invoke(module, values);
            return js.uiThread() ? null : result;
        }
        throw new IllegalArgumentException("No @UniJSMethod " + name);
    }

    /** Runs the main looper for about that many ms, so results, timers and events arrive. */
    public static void pump(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    private static UniJSCallback printing(String label) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(label + " " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }
}
