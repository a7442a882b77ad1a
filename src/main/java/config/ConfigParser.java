package config;

import com.blankj.utilcode.util.Utils;

import common.ProxyMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The proxy core's JSON configuration (inbounds, outbounds, router, dns). Each change is kept in
 * the core's configuration file, where LeafProxyService starts the core on it.
 */
public class ConfigParser {
    private final JSONObject config;

    private ConfigParser(JSONObject config) {
        this.config = config;
    }

    /** Parses the configuration as the Dart side sends it; anything else throws. */
    public static ConfigParser parse(String conf) throws JSONException {
        JSONObject config = new JSONObject(conf);
        config.getJSONArray("inbounds");
        config.getJSONArray("outbounds");
        return new ConfigParser(config);
    }

    /** The kept configuration. */
    public static ConfigParser load() throws IOException, JSONException {
        return parse(new String(Files.readAllBytes(getFile().toPath()), StandardCharsets.UTF_8));
    }

    public static File getFile() {
        return new File(Utils.getApp().getFilesDir(), "leaf.json");
    }

    /** GLOBAL drops the routing rules so that every connection takes the proxy; SMART keeps them. */
    public void setMode(ProxyMode mode) throws IOException, JSONException {
        if (mode == ProxyMode.GLOBAL) {
            section("router").remove("rules");
        }
        save();
    }

    public void setLogLevel(String level) throws IOException, JSONException {
        section("log").put("level", level);
        save();
    }

    public void setFakeDns(boolean enabled) throws IOException, JSONException {
        section("dns").put("fakeDns", enabled);
        save();
    }

    /** The port of the SOCKS inbound, 0 when there is none. */
    public int getSocksPort() {
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && "socks".equals(inbound.optString("protocol"))) {
                return inbound.optInt("port");
            }
        }
        return 0;
    }

    private JSONObject section(String name) throws JSONException {
        JSONObject section = config.optJSONObject(name);
        if (section == null) {
            section = new JSONObject();
            config.put(name, section);
        }
        return section;
    }

    private void save() throws IOException {
        Files.write(getFile().toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
    }
}
