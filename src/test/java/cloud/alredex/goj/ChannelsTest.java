package cloud.alredex.goj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;

import leaf.Leaf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    private static final String UTILS = "cloud.alredex.channel/utils";
    private static final String PACKAGE_INFO = "cloud.alredex.channel/package_info";
    private static final String ROUTE = "cloud.alredex.channel/route";
    private static final String DISPLAY = "io.tracat.method_channel";

    private final MainActivity activity = Start.launch("MainActivity0");

    private Object call(String channel, String method, Object arguments) throws Exception {
        Start.Answer answer = Start.call(activity, channel, method, arguments);
        return answer.code == null ? answer.value : answer.code;
    }

    @Test
    public void initSetsDebugAndInstanceAndLogsThroughThePlantedTree() throws Exception {
        assertEquals(true, call(UTILS, "init", Map.of("debug", true, "instance", "instance-1")));
        App app = (App) activity.getApplication();
        assertTrue(app.getDebug());
        assertEquals("instance-1", app.instanceId);
        assertEquals("Setup native debug mode: true, instance ID: instance-1",
                ShadowLog.getLogsForTag("cloud.alredex.goj").get(0).msg);
    }

    @Test
    public void utilsAnswerFromTheSystem() throws Exception {
        assertEquals(Build.FINGERPRINT, call(UTILS, "getFingerprint", null));
        assertEquals("UNKNOWN_OS_BRAND", call(UTILS, "getOsBrand", null));
        assertEquals(true, call(UTILS, "runOnBackground", null));
        assertTrue(((String) call(UTILS, "approxUdid", null)).matches("[0-9a-f]{32}"));
        assertEquals(true, call(UTILS, "isNotificationEnabled", null));
        assertEquals(Leaf.version(), call(UTILS, "getCoreVersion", null));
    }

    @Test
    public void enableNotificationOpensTheAppsNotificationSettings() throws Exception {
        assertEquals(true, call(UTILS, "enableNotification", null));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void disguiseEnablesOneAliasAndAnIndexOutOfRangeNone() throws Exception {
        PackageManager pm = activity.getPackageManager();
        call(UTILS, "disguise", Map.of("index", 2));
        for (int i = 0; i < 4; i++) {
            assertEquals(i == 2 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    pm.getComponentEnabledSetting(new ComponentName(activity, "cloud.alredex.goj.MainActivity" + i)));
        }
        call(UTILS, "disguise", Map.of("index", 4));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(activity, "cloud.alredex.goj.MainActivity2")));
    }

    @Test
    public void crossPackageSharingAnswersThePeersValueOrFails() throws Exception {
        assertEquals(false, call(PACKAGE_INFO, "isStorePackage", null));
        assertEquals(true, call(PACKAGE_INFO, "saveStringForCrossPackageSharing", Map.of("key", "token", "value", "42")));
        assertEquals("42", call(PACKAGE_INFO, "loadStringFromCrossPackageSharing",
                Map.of("packageName", activity.getPackageName(), "key", "token")));
        assertEquals("CROSS_PACKAGE_FAILURE", call(PACKAGE_INFO, "loadStringFromCrossPackageSharing",
                Map.of("packageName", activity.getPackageName(), "key", "missing")));
    }

    @Test
    public void crossPackageSharerDeclinesACallerWithAnotherSignature() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.signatures = new Signature[] {new Signature("ffee")};
        shadowOf(activity.getPackageManager()).installPackage(other);
        CrossPackageSharer.saveString(activity, "token", "42");
        Intent request = CrossPackageSharer.buildRequestIntent(activity.getPackageName(), "token");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(Start.peerAnswer(request, "com.example.other")).getResultCode());
    }

    @Test
    public void platformAndEmbeddedData() throws Exception {
        assertEquals(false, call("cloud.alredex.channel/platform_plus", "isAndroidTV", null));
        Map<?, ?> data = (Map<?, ?>) call("cloud.alredex.channel/embed_data", "getData", null);
        assertEquals(activity.getString(R.string.label_notes), data.get("label_notes"));
        assertEquals(4, data.size());
    }

    @Test
    public void routeFilesAreFoundInTheSaveDirAndOtherTypesRejected() throws Exception {
        assertNull(call(ROUTE, "getCurrentFile", Map.of("type", "site")));
        File saveDir = new File((String) call(ROUTE, "getSaveDir", Map.of("type", "geo")));
        assertTrue(saveDir.isDirectory());
        File site = new File(saveDir, "site.dat");
        assertTrue(site.createNewFile());
        assertEquals(site.getPath(), call(ROUTE, "getCurrentFile", Map.of("type", "site")));
        assertEquals("ROUTE_ERROR", call(ROUTE, "getCurrentFile", Map.of("type", "mars")));
        assertEquals("ROUTE_ERROR", call(ROUTE, "getSaveDir", null));
    }

    @Test
    public void gpuInfoArrivesOnTheMainThreadFromTheProbeSurfaceWhichIsThenRemoved() throws Exception {
        List<Thread> answeredOn = new ArrayList<>();
        Start.Answer answer = new Start.Answer() {
            @Override
            public void success(Object result) {
                answeredOn.add(Thread.currentThread());
                super.success(result);
            }
        };
        Start.dart(activity).invokeMethod(DISPLAY, "getGPUInfo", null, answer);
        Start.host(activity, Activity.RESULT_OK);
        assertEquals("Robolectric", ((Map<?, ?>) answer.value).get("vendor"));
        assertEquals(List.of(Looper.getMainLooper().getThread()), answeredOn);
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void screenInfoIsInDensityIndependentUnits() throws Exception {
        Map<?, ?> screen = (Map<?, ?>) call(DISPLAY, "getScreenInfo", null);
        float scale = activity.getResources().getDisplayMetrics().density;
        assertEquals(Math.ceil(activity.getResources().getDisplayMetrics().widthPixels / scale), screen.get("width"));
    }
}
