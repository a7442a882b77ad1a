package cloud.alredex.goj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.VpnService;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * The start: runs the app in Robolectric, its host here, as the launcher starts it through
 * MainActivity0, and plays the Dart side for the calls in the file that -Dcalls names, one a line
 * (channel, method, JSON arguments), printing each answer and each state event. Between calls it
 * does Android's part: VPN consent as a user who taps OK, the peer's cross-package answer, the
 * services the app asks to start, and the GL thread that calls the probe surface's renderer.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Hands over the VPN interface that Android would give; Robolectric has none. */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        @RealObject
        private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** What the Dart side gets back from a call. */
    public static class Answer implements MethodChannel.Result {
        public boolean answered;
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answered = true;
            code = errorCode;
            message = errorMessage;
        }

        @Override
        public void notImplemented() {
            answered = true;
            code = "not implemented";
        }

        @Override
        public String toString() {
            return !answered ? "(no answer)" : code == null ? String.valueOf(value) : message == null ? code : code + ": " + message;
        }
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch("MainActivity0");
        dart(activity).listen("cloud.alredex.channel/vpn/state", event -> System.out.println("state event: " + event));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2 || parts[0].startsWith("#")) {
                continue;
            }
            Object arguments = parts.length < 3 ? null : codec(new JSONTokener(parts[2]).nextValue());
            System.out.println(parts[0] + " " + parts[1] + " -> " + call(activity, parts[0], parts[1], arguments));
        }
    }

    /** Starts MainActivity as the launcher does, through the named alias, from an app signed as installed. */
    public static MainActivity launch(String alias) {
        Activity context = Robolectric.setupActivity(Activity.class);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("0a1b2c3d")};
        Intent launcher = new Intent(Intent.ACTION_MAIN).setClassName(context, "cloud.alredex.goj." + alias);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    public static BinaryMessenger dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Calls a method as the Dart side does, then lets Android do its part. */
    public static Answer call(MainActivity activity, String channel, String method, Object arguments) throws Exception {
        Answer answer = new Answer();
        dart(activity).invokeMethod(channel, method, arguments, answer);
        host(activity, Activity.RESULT_OK);
        return answer;
    }

    /** Android's part: answers the activities started for a result (consent with consentCode), starts services, runs GL. */
    public static void host(MainActivity activity, int consentCode) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        for (ShadowActivity.IntentForResult request; (request = shadow.getNextStartedActivityForResult()) != null; ) {
            if (request.requestCode == 1) {
                ShadowActivity peer = shadowOf(peerAnswer(request.intent, activity.getPackageName()));
                shadow.receiveResult(request.intent, peer.getResultCode(), peer.getResultIntent());
            } else {
                shadow.receiveResult(request.intent, consentCode, null);
            }
        }
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(service, started).create().startCommand(0, 1);
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof GLSurfaceView) {
                GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(content.getChildAt(i), "mRenderer");
                Map<Integer, String> strings = Map.of(GL10.GL_VENDOR, "Robolectric",
                        GL10.GL_RENDERER, "no GPU (" + System.getProperty("os.arch") + ")", GL10.GL_VERSION, "OpenGL ES 2.0");
                GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                        (proxy, method, args) -> strings.get(args[0]));
                Thread glThread = new Thread(() -> renderer.onSurfaceCreated(gl, null));
                glThread.start();
                glThread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The peer's CrossPackageSharer, started by callingPackage with the request. */
    public static CrossPackageSharer peerAnswer(Intent request, String callingPackage) {
        ActivityController<CrossPackageSharer> peer = Robolectric.buildActivity(CrossPackageSharer.class, request);
        shadowOf(peer.get()).setCallingPackage(callingPackage);
        return peer.create().get();
    }

    /** JSON as Flutter's standard codec hands it over: objects as HashMap, whole numbers as Integer. */
    static Object codec(Object json) throws Exception {
        if (json instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, codec(((JSONObject) json).get(key)));
            }
            return map;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
