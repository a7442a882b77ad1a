package service;

import android.content.Intent;
import android.net.VpnService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import config.ConfigParser;

/** The VPN service that runs the proxy; each change of its state is broadcast locally. */
public abstract class ProxyService extends VpnService {
    public enum ServiceState { STARTING, RUNNING, STOPPED }

    private static ProxyService instance;

    private ServiceState state = ServiceState.STOPPED;
    /** The running configuration. */
    protected ConfigParser config;

    /** The running service, or null. */
    public static ProxyService getInstance() {
        return instance;
    }

    public static String getStateAction() {
        return "cloud.alredex.goj.PROXY_SERVICE_STATE";
    }

    public ServiceState getState() {
        return state;
    }

    public int getSocksPort() {
        return config.getSocksPort();
    }

    public abstract void stop();

    protected void setState(ServiceState state) {
        this.state = state;
        instance = state == ServiceState.STOPPED ? null : this;
        Intent intent = new Intent(getStateAction()).putExtra("proxy_service_state", state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
