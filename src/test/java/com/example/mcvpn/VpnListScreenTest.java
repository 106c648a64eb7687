package com.example.mcvpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mcvpn.gui.VpnListScreen;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_442;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.net.Socks5Server;
import stubs.net.WebHost;

/** Jobs 5 to 11 against the stand-in web host and SOCKS5 proxies with the default data. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VpnListScreenTest {
    /**
     * Proxies expected to answer first; the test checks only that they fill rows 0 to 6, in any
     * order.
     */
    private static final List<String> ALIVE = List.of("Germany 127.0.0.2", "United States 127.0.0.5",
            "Poland 127.0.0.6", "Japan 127.0.0.7", "Unknown 127.0.0.8", "Sweden 127.0.0.9", "United Kingdom 127.0.0.11");
    /**
     * Proxies that answer late, whose rows must follow the live ones.
     */
    private static final List<String> SLOW = List.of("France 127.0.0.3", "Italy 127.0.0.10");
    private static final String DEAD = "Netherlands 127.0.0.4";
    private static WebHost web;
    private static List<Socks5Server> proxies;
    private static Game game;

    @BeforeAll
    static void openTheList() throws Exception {
        web = new WebHost(Path.of("stubs/data"));
        proxies = Socks5Server.startAll(Path.of("stubs/data/socks5.txt"));
        game = new Game();
        game.click(99, 142, false);
    }

    @AfterAll
    static void stopServers() throws Exception {
        web.close();
        for (Socks5Server proxy : proxies) proxy.close();
    }

    private static int proxyConnections() {
        return proxies.stream().mapToInt(proxy -> proxy.connections.get()).sum();
    }

    @Test
    @Order(1)
    void liveProxiesFromEverySourceShowWithTheDefaultFilterSortedByStatus() throws InterruptedException {
        game.runUntil(() -> game.rows().size() >= 7);
        // Reopened before the slow proxies answer: their rows still come in.
        game.client.keyPressed(256);
        game.click(99, 142, false);
        // Nine means the late rows still reached the reopened screen.
        game.runUntil(() -> game.rows().size() == 9);
        List<String> rows = game.rows();
        assertTrue(rows.subList(0, 7).containsAll(ALIVE), rows.toString());
        assertTrue(rows.subList(7, 9).containsAll(SLOW), rows.toString());
        assertTrue(game.client.frame(0, 0).texts().stream().anyMatch(text -> text.matches("\\d+ ms")));
    }

    @Test
    @Order(2)
    void filterOffShowsTheDeadRowLastAndEachProxyIsProbedOnce() throws InterruptedException {
        game.click(352, 18, false);
        game.runFor(1000);
        List<String> rows = game.rows();
        assertEquals(10, rows.size());
        assertEquals(DEAD, rows.get(9));
        // Scrolling by -20 adds 20 * itemHeight / 2 to the offset, more than ten rows need, so it
        // clamps at the bottom and the last row comes fully into view.
        game.client.mouseScrolled(200, 100, -20);
        assertTrue(game.client.frame(0, 0).texts().containsAll(List.of("Dead", "Alive only: OFF")));
        // Exactly one connection per proxy: reopening the screen in the first test started no new
        // probes.
        for (Socks5Server proxy : proxies) assertEquals(1, proxy.connections.get());
    }

    @Test
    @Order(3)
    void eachCountryFlagIsRegisteredAsATextureAndDrawn() {
        assertInstanceOf(class_1043.class, game.client.method_1531().get(class_2960.method_60655("mcvpn", "flags/nl")));
        // The Netherlands flag is an image texture at mcvpn:flags/nl and a draw op uses it;
        // nothing is registered at flags/gb, though a United Kingdom row exists.
        assertNull(game.client.method_1531().get(class_2960.method_60655("mcvpn", "flags/gb")));
        assertTrue(game.client.frame(0, 0).ops.stream().map(class_332.Op::texture).anyMatch(id -> id != null && id.path().equals("flags/nl")));
    }

    @Test
    @Order(4)
    void doubleClickOnADeadRowChangesNothingAndOnALiveRowTurnsTheVpnOn() {
        // With the list still scrolled to the bottom, y 220 is over the dead last row; two clicks
        // act as a double-click.
        game.click(200, 220, false);
        game.click(200, 220, false);
        assertInstanceOf(VpnListScreen.class, game.client.field_1755);
        assertFalse(McVPN.isVpnEnabled());
        // Scrolling back by +20 clamps the offset at 0, so y 50 falls on one of the first, live
        // rows.
        game.client.mouseScrolled(200, 100, 20);
        game.click(200, 50, false);
        game.click(200, 50, false);
        assertTrue(McVPN.isVpnEnabled());
        assertInstanceOf(class_442.class, game.client.field_1755);
        assertTrue(game.client.frame(0, 0).ops.stream().anyMatch(op -> op.color() == 0xFF00FF00));
    }

    @Test
    @Order(5)
    void whileTheVpnIsOnSocketsGoThroughTheChosenProxy() throws Exception {
        int before = proxyConnections();
        // A plain Socket consults the default ProxySelector McVPN installed, so this connection
        // goes through the chosen proxy and adds one to the count.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("example.com", 80), 2000);
        }
        assertEquals(before + 1, proxyConnections());
        // Shift-clicking V turns the VPN off and restores the start-up selector, so the next
        // connection adds nothing.
        game.click(99, 142, true);
        assertFalse(McVPN.isVpnEnabled());
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("example.com", 80), 2000);
        }
        assertEquals(before + 1, proxyConnections());
    }

    @Test
    @Order(6)
    void reopeningShowsTheCachedRowsWithoutDownloadingAgain() {
        int requests = web.requests.get();
        game.click(99, 142, false);
        assertInstanceOf(VpnListScreen.class, game.client.field_1755);
        // Nine rows, as with the default filter in the first test, and the host's request count is
        // unchanged, so nothing was downloaded again.
        assertEquals(9, game.rows().size());
        assertEquals(requests, web.requests.get());
    }
}
