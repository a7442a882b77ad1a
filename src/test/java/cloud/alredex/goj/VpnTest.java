package cloud.alredex.goj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;

import cloud.alredex.goj.proxy.leaf.LeafProxyService;

import config.ConfigParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import service.ProxyService;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private static final String VPN = "cloud.alredex.channel/vpn";
    private static final String CONF = "{\"inbounds\": [{\"protocol\": \"socks\", \"port\": 1086}],"
            + " \"outbounds\": [{\"protocol\": \"direct\"}], \"router\": {\"rules\": [{\"target\": \"direct\"}]}}";

    private MainActivity activity = Start.launch("MainActivity0");

    private Start.Answer connect(String conf, boolean global, boolean fakeDns, Map<String, Object> foreground) throws Exception {
        Map<String, Object> arguments = new HashMap<>(Map.of("conf", conf, "global", global, "fakeDns", fakeDns));
        if (foreground != null) {
            arguments.put("foreground", new HashMap<>(foreground));
        }
        return Start.call(activity, VPN, "connect", arguments);
    }

    private JSONObject coreConfiguration() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(ConfigParser.getFile().toPath())));
    }

    @After
    public void disconnect() throws Exception {
        Start.call(activity, VPN, "disconnect", null);
    }

    @Test
    public void connectRunsTheServiceWhoseStatesReachDartUntilDisconnect() throws Exception {
        List<Object> events = new ArrayList<>();
        Start.dart(activity).listen(VPN + "/state", events::add);

        assertEquals(true, connect(CONF, false, false, null).value);
        assertEquals(List.of("STARTING", "RUNNING"), events);
        assertTrue(ProxyService.getInstance() instanceof LeafProxyService);
        assertEquals("socks5://0.0.0.0:1086", Start.call(activity, VPN, "getProxyAddr", null).value);
        assertEquals(true, Start.call(activity, VPN, "observe", null).value);
        assertEquals(true, Start.call(activity, VPN, "disconnect", null).value);
        assertEquals(List.of("STARTING", "RUNNING", "RUNNING", "STOPPED"), events);
        assertNull(ProxyService.getInstance());
    }

    @Test
    public void observeWithoutAStateListenerStillAnswers() throws Exception {
        connect(CONF, false, false, null);
        assertEquals(true, Start.call(activity, VPN, "observe", null).value);
    }

    @Test
    public void aConfigurationWithoutOutboundsIsAConfigurationError() throws Exception {
        assertEquals("CONFIGURATION_ERROR", connect("{\"inbounds\": []}", false, false, null).code);
    }

    @Test
    public void refusedConsentIsUserDenied() throws Exception {
        Start.Answer answer = new Start.Answer();
        Start.dart(activity).invokeMethod(VPN, "connect", Map.of("conf", CONF, "fakeDns", false), answer);
        Start.host(activity, Activity.RESULT_CANCELED);
        assertEquals("USER_DENIED", answer.code);
        assertNull(ProxyService.getInstance());
    }

    @Test
    public void modeAndFakeDnsReachTheCoreConfiguration() throws Exception {
        connect(CONF, true, true, null);
        assertFalse(coreConfiguration().getJSONObject("router").has("rules"));
        assertTrue(coreConfiguration().getJSONObject("dns").getBoolean("fakeDns"));
        assertEquals("error", coreConfiguration().getJSONObject("log").getString("level"));
        disconnect();

        connect(CONF, false, false, null);
        assertTrue(coreConfiguration().getJSONObject("router").has("rules"));
        assertFalse(coreConfiguration().getJSONObject("dns").getBoolean("fakeDns"));
    }

    @Test
    public void aForegroundStartShowsTheDisguisedAliasLabel() throws Exception {
        activity = Start.launch("MainActivity2");
        connect(CONF, false, false, Map.of("isEnabled", true));
        Notification notification = shadowOf(ProxyService.getInstance()).getLastForegroundNotification();
        assertEquals("Notes", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void withoutASocksInboundTheProxyAddressIsNotReady() throws Exception {
        connect("{\"inbounds\": [], \"outbounds\": []}", false, false, null);
        assertEquals("NOT_READY", Start.call(activity, VPN, "getProxyAddr", null).code);
    }
}
