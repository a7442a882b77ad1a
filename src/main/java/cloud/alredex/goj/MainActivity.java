/*
 * Flutter host activity that registers named method and event channels on the engine and answers
 * Dart calls for the proxy, utilities, package sharing, platform, embedded strings, route files
 * and display details. A connect call parks its result, asks for VPN permission and is answered in
 * onActivityResult with request code 0, which starts LeafProxyService; loading shared data from a
 * peer package is answered there with request code 1. Proxy state changes arrive as local
 * broadcasts and are pushed into the shared event sink. GPU details come from a 1x1 GL surface
 * added in onCreate, whose renderer callback fills the cache and answers parked calls.
 */
package cloud.alredex.goj;

import common.GlRenderer;
import common.ProxyMode;
import common.StringIds;

import logging.Log;

import service.ProxyService;

import config.ConfigParser;
import config.RouteFiles;

import core.CoreVersion;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.VpnService;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cloud.alredex.goj.proxy.leaf.LeafProxyService;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FlutterFragmentActivity {
    /**
     * Single handler whose sink is shared by the observe call and the broadcast receiver; each
     * sender checks the sink for null first.
     */
    public final StateStreamHandler stateHandler = new StateStreamHandler();
    /**
     * Map taken from the "foreground" argument of connect, read again in onActivityResult to
     * choose a foreground start and to carry "disguiseIndex".
     */
    public HashMap foregroundOptions;
    /**
     * Result of the latest connect call, held until the VPN permission outcome reaches
     * onActivityResult with request code 0.
     */
    public MethodChannel.Result pendingConnectResult;
    /**
     * Result of the latest cross-package load, answered in onActivityResult with request code 1.
     */
    public MethodChannel.Result pendingCrossPackageResult;
    /**
     * getGPUInfo calls that arrived before the renderer reported; emptied in onGpuInfoReady.
     */
    public final List<MethodChannel.Result> pendingGpuResults = new ArrayList<>();
    /**
     * Null until onGpuInfoReady stores the renderer's details; afterwards getGPUInfo answers from
     * it at once.
     */
    public Map gpuInfo;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives while the activity
     * exists.
     */
    public BroadcastReceiver statusReceiver;

    /**
     * Keeps the sink given by onListen and drops it in onCancel, so a null sink means no Dart
     * listener is attached.
     */
    public static class StateStreamHandler implements EventChannel.StreamHandler {

        public EventChannel.EventSink sink;

        @Override
        public void onListen(Object arguments, EventChannel.EventSink events) {
            sink = events;
        }

        @Override
        public void onCancel(Object arguments) {
            sink = null;
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(), "cloud.alredex.channel/vpn"
        ).setMethodCallHandler(this::handleVpnCall);

        new EventChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(), "cloud.alredex.channel/vpn/state"
        ).setStreamHandler(stateHandler);

        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(), "cloud.alredex.channel/utils"
        ).setMethodCallHandler(this::handleUtilsCall);

        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(), "cloud.alredex.channel/package_info"
        ).setMethodCallHandler(this::handlePackageInfoCall);

        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(), "cloud.alredex.channel/platform_plus"
        ).setMethodCallHandler(this::handlePlatformCall);

        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(), "cloud.alredex.channel/embed_data"
        ).setMethodCallHandler(this::handleEmbedDataCall);

        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(), "cloud.alredex.channel/route"
        ).setMethodCallHandler((call, result) -> {
            // A new RouteFiles is created for every call on this channel.
            RouteFiles routeFiles = new RouteFiles();
            // Both methods accept only type "site" or "geo"; reading the argument is guarded, so a
            // wrong argument type leaves type null and it is rejected, e.g. type "ip" gives
            // ROUTE_ERROR with the raw arguments in the message.
            if ("getCurrentFile".equals(call.method)) {
                String type = null;
                try {
                    type = call.argument("type");
                } catch (Exception ignored) {}
                try {
                    if (!"site".equals(type) && !"geo".equals(type)) {
                        result.error("ROUTE_ERROR", String.format("The type should be either 'site' or 'geo', but: %s", call.arguments), null);
                        return;
                    }
                } catch (Exception e) {
                    result.error("ROUTE_ERROR", String.format("Get route file type failed, args: %s", call.arguments), null);
                    return;
                }

                result.success(routeFiles.getCurrentFile(type));
            } else if ("getSaveDir".equals(call.method)) {
                String type = null;
                try {
                    type = call.argument("type");
                } catch (Exception ignored) {}
                try {
                    if (!"site".equals(type) && !"geo".equals(type)) {
                        result.error("ROUTE_ERROR", String.format("The type should be either 'site' or 'geo', but: %s", call.arguments), null);
                        return;
                    }
                } catch (Exception e) {
                    result.error("ROUTE_ERROR", String.format("Get route file type failed, args: %s", call.arguments), null);
                    return;
                }

                // The validated type is not passed on, so both "site" and "geo" get the same
                // directory.
                result.success(routeFiles.getSaveDir());
            } else {
                result.notImplemented();
            }
        });

        // Display channel that answers GPU and screen queries through handleDisplayCall.
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(), "io.tracat.method_channel"
        ).setMethodCallHandler(this::handleDisplayCall);
    }

    /**
     * The connect answer is deferred until the permission outcome; the other methods answer at
     * once.
     */
    public final void handleVpnCall(MethodCall call, MethodChannel.Result result) {
        App app = (App) getApplicationContext();

        if ("connect".equals(call.method)) {
            try {
                // A missing argument sets null; a value of the wrong type throws and leaves the
                // value from the previous connect in place.
                foregroundOptions = call.argument("foreground");
            } catch (Exception ignored) {}

            boolean isGlobalMode;
            ProxyMode proxyMode;
            // A missing "global" argument fails to unbox and falls back to SMART, as does false;
            // only true selects GLOBAL.
            try {
                isGlobalMode = call.argument("global");
                proxyMode = ProxyMode.SMART;
                if (isGlobalMode) {
                    proxyMode = ProxyMode.GLOBAL;
                }
            } catch (Exception e) {
                proxyMode = ProxyMode.SMART;
            }

            try {
                // Any failure while parsing or applying mode, log level or fake DNS answers
                // CONFIGURATION_ERROR and returns before permission is requested.
                ConfigParser config = ConfigParser.parse(call.argument("conf"));
                config.setMode(proxyMode);
                config.setLogLevel(app.getDebug() ? "info" : "error");
                config.setFakeDns(call.argument("fakeDns"));
                Log.log("Connecting proxy with %s mode.", proxyMode);
            } catch (Exception e) {
                result.error("CONFIGURATION_ERROR", String.format("Node configuration parse failed, args: %s", call.arguments), null);
                return;
            }

            // Stored before the request because, when permission is already granted,
            // onActivityResult runs synchronously inside requestVpnPermission and needs this
            // result.
            pendingConnectResult = result;
            requestVpnPermission();
        } else if ("disconnect".equals(call.method)) {
            // Answers true even when no service instance exists to stop.
            stopProxy();
            result.success(true);
        } else if ("observe".equals(call.method)) {
            // Pushes the current state right away, so a new listener need not wait for the next
            // broadcast; the call itself always answers true.
            ProxyService service = ProxyService.getInstance();
            EventChannel.EventSink sink = stateHandler.sink;
            // no Dart listener is attached after onCancel
            if (service != null && sink != null) {
                ProxyService.ServiceState state = service.getState();
                sink.success(state.toString());
            }
            result.success(true);
        } else if ("getProxyAddr".equals(call.method)) {
            ProxyService service = ProxyService.getInstance();
            // With no running service the port counts as 0, which the range check rejects.
            int socksPort = service == null ? 0 : service.getSocksPort();
            // Only ports 1 through 65535 count as listening, and none without a running service.
            if (socksPort <= 0 || socksPort >= 65536) {
                result.error("NOT_READY", "The address is not listening.", null);
            } else {
                result.success(String.format("socks5://0.0.0.0:%s", service.getSocksPort()));
            }
        } else {
            result.notImplemented();
        }
    }

    /**
     * Each method answers and returns; a name that matches none falls through to notImplemented.
     */
    public final void handleUtilsCall(MethodCall call, MethodChannel.Result result) {
        App app = (App) getApplicationContext();

        if ("init".equals(call.method)) {
            // The debug flag and instance ID are stored on App, where handleVpnCall later reads
            // the flag to choose the log level.
            boolean debug = call.argument("debug");
            String instance = call.argument("instance");

            app.setDebug(debug);
            app.setInstanceId(instance);

            if (app.getDebug()) {
                // The debug tree is planted only when init is called with debug true.
                Log.plant(new Log.DebugTree());
            }

            Log.log("Setup native debug mode: %s, instance ID: %s", app.getDebug(), instance);
            result.success(true);

            return;
        }

        if ("getFingerprint".equals(call.method)) {
            // The fingerprint string comes from the native method declared on App.
            String fingerprint = app.getFingerprint();
            result.success(fingerprint);

            return;
        }

        if ("getOsBrand".equals(call.method)) {
            try {
                // getIdentifier gives 0 when the system has no "config_os_brand" string, and
                // getString(0) then throws, which answers UNKNOWN_OS_BRAND.
                Resources systemResources = Resources.getSystem();
                @SuppressLint("DiscouragedApi") int osBrandId = systemResources.getIdentifier("config_os_brand", "string","android");
                result.success(getApplicationContext().getString(osBrandId));
            } catch (Exception e) {
                result.error("UNKNOWN_OS_BRAND", "Can't not find OS brand", null);
            }

            return;
        }

        if ("runOnBackground".equals(call.method)) {
            // Moves the whole task to the back without finishing the activity.
            moveTaskToBack(true);
            result.success(true);

            return;
        }

        if ("approxUdid".equals(call.method)) {
            // Joins build properties with "-" and hashes them, so the value is the same for the
            // same device and build without any stored identifier.
            String approxUdid = Build.BOARD + "-" + Build.BRAND + "-" + Build.DEVICE
                    + "-" + Build.DISPLAY + "-" + Build.HOST + "-" + Build.ID + "-"
                    + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.PRODUCT + "-"
                    + Build.TAGS + "-" + Build.TYPE + "-" + Build.USER;

            result.success(md5Hex(approxUdid));

            return;
        }

        if ("disguise".equals(call.method)) {
            try {
                // Enables the component named MainActivity plus the chosen index and disables the
                // other three of MainActivity0 to MainActivity3; an index outside 0 to 3 disables
                // all four.
                int targetIndex = call.argument("index");

                for (int i = 0; i < 4; i++) {
                    ComponentName cn = new ComponentName(getPackageName(),
                            "cloud.alredex.goj.MainActivity" + Integer.toString(i));

                    int state = i == targetIndex ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

                    // DONT_KILL_APP keeps the process running while component states change.
                    getPackageManager().setComponentEnabledSetting(cn,
                            state,
                            PackageManager.DONT_KILL_APP);
                }

                result.success(true);
            } catch (Exception e) {
                result.error("DISGUISE_FAILURE", e.getMessage(), null);
            }
            return;
        }

        if ("isNotificationEnabled".equals(call.method)) {
            // Reports whether the user allows notifications for this app.
            NotificationManagerCompat notiHelper = NotificationManagerCompat.from(this);
            result.success(notiHelper.areNotificationsEnabled());
            return;
        }

        if ("enableNotification".equals(call.method)) {
            try {
                Intent intent = new Intent();
                // The flag lets the settings screen start in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // From Android O the settings screen takes the package through the platform extra
                // key; older versions read "app_package" and "app_uid".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                }
                else {
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("app_package", getPackageName());
                    intent.putExtra("app_uid", getApplicationInfo().uid);
                }
                startActivity(intent);
                result.success(true);
            }
            catch (Exception e) {
                result.error("ENABLE_NOTIFICATION_FAILURE", e.getMessage(), null);
            }
            return;
        }

        if ("getCoreVersion".equals(call.method)) {
            // Answers the version string reported by CoreVersion.
            String version = CoreVersion.getVersion();
            result.success(version);
            return;
        }

        result.notImplemented();
    }

    public final void handlePackageInfoCall(MethodCall call, MethodChannel.Result result) {
        if ("isStorePackage".equals(call.method)) {
            // Returns true only for the package name "cloud.alredex.gojgp".
            Context context = com.blankj.utilcode.util.Utils.getApp().getApplicationContext();
            String packageName = context.getPackageName();
            result.success(packageName.equals("cloud.alredex.gojgp"));
            return;
        }

        if ("saveStringForCrossPackageSharing".equals(call.method)) {
            // Stores the pair in this package's shared data, where CrossPackageSharer serves it to
            // peers signed with the same key.
            CrossPackageSharer.saveString(this,
                    call.argument("key"),
                    call.argument("value"));
            result.success(true);
            return;
        }

        if ("loadStringFromCrossPackageSharing".equals(call.method)) {
            String packageName = call.argument("packageName");
            String key = call.argument("key");
            // Targets CrossPackageSharer inside the named package; its answer returns through
            // onActivityResult with request code 1.
            Intent intent = CrossPackageSharer.buildRequestIntent(packageName, key);
            try {
                startActivityForResult(intent, 1);
                // Parked only after the start succeeds, so a missing target answers
                // CROSS_PACKAGE_FAILURE at once instead of leaving a parked result.
                pendingCrossPackageResult = result;
            } catch (Exception e) {
                result.error("CROSS_PACKAGE_FAILURE", e.getMessage(), null);
            }
            return;
        }

        result.notImplemented();
    }

    public final void handlePlatformCall(MethodCall call, MethodChannel.Result result) {
        if ("isAndroidTV".equals(call.method)) {
            result.success(getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK));
            return;
        }

        result.notImplemented();
    }

    public final void handleEmbedDataCall(MethodCall call, MethodChannel.Result result) {
        if ("getData".equals(call.method)) {
            Map<String, String> mapping = new HashMap<>();

            // Maps each public field name of StringIds to the string its int resource ID resolves
            // to; a field that cannot be read is left out of the map.
            for (Field f: StringIds.class.getFields()) {
                String key = f.getName();
                try {
                    // The fields are read as static, so the object passed is ignored.
                    int id = f.getInt(StringIds.class);
                    String value = getString(id);
                    mapping.put(key, value);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            result.success(mapping);

            return;
        }

        result.notImplemented();
    }

    public final void handleDisplayCall(MethodCall call, MethodChannel.Result result) {
        if ("getGPUInfo".equals(call.method)) {
            // GPU details come from the GL renderer; until they arrive, each call is parked and
            // answered in onGpuInfoReady.
            if (gpuInfo == null) {
                pendingGpuResults.add(result);
            } else {
                result.success(gpuInfo);
            }

            return;
        }

        if ("getScreenInfo".equals(call.method)) {
            // getMetrics gives the size left for the app, without areas reserved by system
            // decorations, while getRealMetrics below gives the full display.
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();
            display.getMetrics(metrics);

            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            float scale = metrics.density;

            // Overwrites the same metrics object, which is why width, height and scale were copied
            // out first.
            display.getRealMetrics(metrics);

            // the real height also counts the area reserved by system decorations
            int absHeight = metrics.heightPixels;

            // Only the height takes the larger real value; the width stays the app-area width.
            if (absHeight > height) height = absHeight;

            HashMap screenInfo = new HashMap();
            // Pixels are divided by density and rounded up, e.g. 1080 by 2340 at density 2.75
            // gives 393 by 851; width and height are sent as doubles, scale as a float.
            screenInfo.put("width", Math.ceil(width / scale));
            screenInfo.put("height", Math.ceil(height / scale));
            screenInfo.put("scale", scale);

            result.success(screenInfo);

            return;
        }

        result.notImplemented();
    }

    public final void onGpuInfoReady(GLSurfaceView gsv, Map gpuInfo) {
        // The renderer calls this on the GL thread. The cache, the parked calls and view changes
        // belong to the UI thread, which answers channel calls; the probe surface is no longer
        // needed once the GPU details are known.
        runOnUiThread(() -> {
                // Cached so later getGPUInfo calls are answered at once.
                this.gpuInfo = gpuInfo;

                for (MethodChannel.Result pending : pendingGpuResults) {
                    pending.success(gpuInfo);
                }
                // Cleared so that each parked call is answered only once.
                pendingGpuResults.clear();

                ((ViewGroup) gsv.getParent()).removeView(gsv);
        });
    }

    /**
     * Each digest byte is masked to 0 to 255 and ORed with 0x100 to force three hex digits, then
     * the leading "1" is dropped, e.g. 0x0A gives "10a" then "0a"; 16 bytes give 32 characters.
     * Null is returned only if MD5 is unavailable.
     */
    public final String md5Hex (String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(message.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public final void requestVpnPermission() {
        // prepare gives null when VPN permission is already granted; then onActivityResult is
        // called directly with RESULT_OK so both cases go through the same path.
        Intent intent = VpnService.prepare(getApplicationContext());

        if (intent != null) {
            // Request code 0 routes the system dialog's answer to the VPN branch of
            // onActivityResult.
            startActivityForResult(intent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    public final void stopProxy() {
        ProxyService service = ProxyService.getInstance();
        if (service != null) {
            service.stop();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            if (resultCode != RESULT_OK) {
                // A denied request answers USER_DENIED and starts no service.
                pendingConnectResult.error("USER_DENIED", "User denied VPN request.", null);
                return;
            }

            Intent intent = new Intent(this, LeafProxyService.class);
            // A foreground start needs isEnabled true in the options and Android O or later, where
            // startForegroundService exists; otherwise a plain service start is used.
            if (foregroundOptions != null && foregroundOptions.containsKey("isEnabled") && (boolean) foregroundOptions.get("isEnabled") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    String className = getComponentName().getClassName();
                    // Takes the last character of the current component's class name, e.g.
                    // "...MainActivity2" gives 2; a name ending in a letter throws and no
                    // disguiseIndex is added.
                    int disguiseIndex = Integer.parseInt(className.substring(className.length() - 1));
                    foregroundOptions.put("disguiseIndex", disguiseIndex);
                } catch (Exception ignored) {}

                intent.putExtra("foreground", foregroundOptions);
                startForegroundService(intent);
            } else {
                startService(intent);
            }

            // Success means the service start was requested, not that the proxy is connected;
            // later states arrive through the event channel.
            pendingConnectResult.success(true);
        } else if (requestCode == 1) {
            // startActivityForResult for CrossPackageSharing data
            if (pendingCrossPackageResult != null) {
                if (resultCode != RESULT_OK) {
                    pendingCrossPackageResult.error("CROSS_PACKAGE_FAILURE", "Cross package result canceled.", null);
                    return;
                }

                if (data == null) {
                    pendingCrossPackageResult.error("CROSS_PACKAGE_FAILURE", "No cross package data found.", null);
                    return;
                }

                // The value extra may be absent, in which case Dart receives null.
                String resultData = CrossPackageSharer.readResult(data);
                pendingCrossPackageResult.success(resultData);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load gpu information
        final GLSurfaceView gsv = new GLSurfaceView(MainActivity.this);
        gsv.setRenderer(new GlRenderer((gpuInfo) -> onGpuInfoReady(gsv, gpuInfo)));
        addContentView(gsv, new FrameLayout.LayoutParams(1, 1));

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The state is sent as its string form, the same form that observe sends.
                ProxyService.ServiceState state = (ProxyService.ServiceState) intent.getSerializableExtra("proxy_service_state");
                EventChannel.EventSink sink = stateHandler.sink;
                // no Dart listener is attached after onCancel
                if (sink != null) {
                    sink.success(state.toString());
                }
            }
        };

        // Local broadcasts stay inside this app's process, so only its own service can send this
        // state.
        IntentFilter intentFilter = new IntentFilter(ProxyService.getStateAction());
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate so the receiver stops receiving once the
        // activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }
}
