// Stand-in for the leaf proxy core, a native engine that no registry serves: it reads the JSON
// configuration it is handed and runs until it is shut down, moving no traffic.
package leaf;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class Leaf {
    private static boolean running;

    public static String version() {
        return "0.0.0-stand-in";
    }

    /** Runs the core on the configuration file and the VPN interface's descriptor until shutdown(). */
    public static void run(String configPath, int tunFd) throws Exception {
        new JSONObject(new String(Files.readAllBytes(Paths.get(configPath)), StandardCharsets.UTF_8));
        synchronized (Leaf.class) {
            running = true;
            while (running) {
                Leaf.class.wait();
            }
        }
    }

    public static synchronized void shutdown() {
        running = false;
        Leaf.class.notifyAll();
    }
}
