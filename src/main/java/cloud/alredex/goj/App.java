/*
 * Application that loads a native library once when the class is initialized, holds a debug flag
 * and an instance ID set at runtime, and exposes a natively implemented fingerprint string.
 */
package cloud.alredex.goj;

import android.app.Application;

public class App extends Application {
    static {
        System.loadLibrary("xxx");
    }

    public boolean debug = false;

    public String instanceId = App.class.getName();

    public boolean getDebug() {
        return debug;
    }

    public void setInstanceId(String id) { this.instanceId = id; }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public native String getFingerprint();
}
