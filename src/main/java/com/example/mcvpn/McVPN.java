package com.example.mcvpn;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's client entrypoint and the VPN state. While the VPN is on with a chosen proxy, the JVM's
 * default ProxySelector answers that SOCKS proxy; off, the selector found at start is put back.
 */
public class McVPN implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("mcvpn");

    private static final ProxySelector DIRECT = ProxySelector.getDefault();
    private static volatile boolean vpnEnabled;
    private static volatile Proxy proxy;

    @Override
    public void onInitializeClient() {
        LOGGER.info("McVPN loaded");
    }

    public static boolean isVpnEnabled() {
        return vpnEnabled;
    }

    /** Turns the VPN on or off, keeping the last chosen proxy. */
    public static void setVpnEnabled(boolean enabled) {
        vpnEnabled = enabled;
        Proxy chosen = proxy;
        ProxySelector.setDefault(!enabled || chosen == null ? DIRECT : new ProxySelector() {
            @Override public List<Proxy> select(URI uri) { return List.of(chosen); }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException ioe) { }
        });
    }

    public static void setVpnEnabled(boolean enabled, String ip, int port) {
        proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(ip, port));
        LOGGER.info("VPN proxy chosen: {}:{}", ip, port);
        setVpnEnabled(enabled);
    }
}
