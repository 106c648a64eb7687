/*
 * Shows a scrollable list of SOCKS5 proxies gathered from several public feeds, lets the user
 * filter and sort it, and hands the chosen address to McVPN.setVpnEnabled on a double-click.
 * fetchVpns downloads and parses the feeds in a background task into the static CACHED_VPNS list
 * and removes duplicate addresses. It then starts a location lookup for entries with no country
 * and a handshake probe for every entry. Probe results and successful lookups are queued through
 * class_310.method_1551().execute and followed by populateList, which copies the shared list under
 * its lock, filters and sorts the copy, and rebuilds the rows. CACHED_VPNS, FLAG_CACHE and
 * GEO_CACHE are static, so proxies, flag ids and lookups outlive one screen and are reused when it
 * is opened again.
 */
package com.example.mcvpn.gui;

import com.example.mcvpn.McVPN;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4280;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * The screen owns the list widget and the filter state. All proxy data lives in the static caches
 * below, so a new instance made with the same parent shows the previously fetched proxies without
 * downloading them again.
 */
public class VpnListScreen extends class_437 {

    /**
     * The screen that method_25419 returns to. The constructor and method_25419 both call getClass
     * on it, so it must not be null.
     */
    private final class_437 parent;
    /**
     * Set only in method_25426. populateList returns early while it is still null, so a background
     * callback that arrives before the widget exists does nothing.
     */
    private VpnListWidget vpnList;
    /**
     * The shared proxy list, filled by fetchVpns and read by populateList and the lookup
     * callbacks. Every compound access synchronizes on the list itself. Entries are appended per
     * feed, so feeds handled earlier win when duplicates are removed.
     */
    private static final List<VpnEntryData> CACHED_VPNS = new ArrayList<>();
    /**
     * Maps a lowercase country code to its flag id. An entry is added before the image download
     * starts, so each code is requested at most once per process, even if that download fails.
     */
    private static final Map<String, class_2960> FLAG_CACHE = new HashMap<>();
    /**
     * Maps an IP to its lookup state. Geo.PENDING is stored before the request is sent, so
     * repeated calls for the same IP during a fetch send only one request.
     */
    private static final Map<String, Geo> GEO_CACHE = new ConcurrentHashMap<>();

    // Simple no-proxy selector for HttpClient (bypasses system proxies for direct lookups)
    private static final ProxySelector NO_PROXY_SELECTOR = new ProxySelector() {
        // Always answers with a direct connection, whatever the URI, so the location and flag
        // requests ignore the system proxy settings.
        @Override public List<Proxy> select(URI uri) { return Collections.singletonList(Proxy.NO_PROXY); }
        // Left empty, so a failed connection is reported only through the exception that
        // HttpClient.send throws.
        @Override public void connectFailed(URI uri, SocketAddress sa, IOException ioe) { }
    };

    /**
     * True from the start of fetchVpns until its background task ends. It stops method_25426 from
     * starting a second fetch and makes the render method show the loading text.
     */
    private boolean loading = false;
    /**
     * Starts as true. Every probe starts as UNKNOWN, so right after a fetch the filtered list is
     * empty and entries appear only as probes report ALIVE or SLOW.
     */
    private boolean filterAliveOnly = true; // toggles list filter

    /**
     * Kept as a field so its click handler can relabel the button after flipping the filter.
     */
    private VpnButton filterButton;

    /**
     * Thirty-one country codes. The Proxyscan request joins them into one comma-separated query
     * value, and the per-country loop sends one sequential request per code.
     */
    private static final String[] EU_CODES = new String[] {
            "DE","FR","NL","BE","LU","AT","CH","DK","NO","SE","FI","IS","IE",
            "GB","ES","PT","IT","GR","PL","CZ","SK","HU","SI","HR","RO","BG",
            "EE","LV","LT","CY","MT"
    };

    /**
     * The title text is passed to the superclass constructor.
     */
    public VpnListScreen(class_437 parent) {
        super(class_2561.method_43470("VPN List"));
        this.parent = parent;
        McVPN.LOGGER.info("VpnListScreen instance created. Parent: {}", parent.getClass().getSimpleName());
    }

    /**
     * Runs when the screen is set up. It builds the list widget below a 32-pixel top bar, adds the
     * filter button, and then either starts a fetch or shows the cached proxies. Any Throwable is
     * logged and swallowed, so a failure leaves a partly built screen rather than an exception.
     */
    @Override
    protected void method_25426() {
        try {
            McVPN.LOGGER.info("VpnListScreen init called. Width: {}, Height: {}", this.field_22789, this.field_22790);
            // The widget gets the full width and the height minus the 32-pixel bar, starts at y
            // 32, and uses 40-pixel rows. VpnEntry draws its flag and three text lines inside
            // those 40 pixels.
            this.vpnList = new VpnListWidget(this.field_22787, this.field_22789, this.field_22790 - 32, 32, 40);
            this.vpnList.method_48229(0, 32);
            this.vpnList.method_55445(this.field_22789, this.field_22790 - 32);
            this.method_37063(this.vpnList);
            McVPN.LOGGER.info("vpnList widget added successfully.");

            // Filter: Alive only toggle
            // 140 px in from the right edge with a width of 130, leaving a 10 px margin.
            filterButton = new VpnButton(this.field_22789 - 140, 8, 130, 20,
                    class_2561.method_43470(getFilterLabel()), button -> {
                        // Flipping the flag, relabelling the button and rebuilding must happen in
                        // this order, because both getFilterLabel and populateList read the new
                        // flag value.
                        filterAliveOnly = !filterAliveOnly;
                        filterButton.method_25355(class_2561.method_43470(getFilterLabel()));
                        populateList();
                    });
            this.method_37063(filterButton);
            McVPN.LOGGER.info("Filter button added successfully.");

            // A fetch starts only when nothing is cached and none is running. If every feed failed
            // earlier, the list is still empty and the next opening tries again. If a fetch is
            // running, the partial list collected so far is shown.
            if (CACHED_VPNS.isEmpty() && !loading) {
                McVPN.LOGGER.info("CACHED_VPNS empty, fetching VPNs...");
                fetchVpns();
            } else {
                McVPN.LOGGER.info("Using cached VPNs, populating list...");
                populateList();
            }
        } catch (Throwable t) {
            McVPN.LOGGER.error("CRITICAL ERROR in VpnListScreen.init", t);
        }
    }

    /**
     * Runs every feed in turn on one background task, then deduplicates, starts enrichment and
     * probes, and rebuilds the list. Each feed has its own try block, so one failing source only
     * logs an error and the next feed still runs.
     */
    private void fetchVpns() {
        // Set on the calling thread before the task starts, so a second method_25426 call right
        // after this one cannot start another fetch.
        loading = true;

        CompletableFuture.runAsync(() -> {
            try {
                // The download client follows every redirect and uses the system's default proxy
                // selector, unlike the lookup and flag clients, which always connect directly.
                HttpClient client = HttpClient.newBuilder()
                        .followRedirects(HttpClient.Redirect.ALWAYS)
                        .proxy(ProxySelector.getDefault()) // use system proxy for downloads
                        .build();

                // Proxyscrape V4 (JSON format)
                try {
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create("https://api.proxyscrape.com/v4/free-proxy-list/get?request=getproxies&proxy_format=ipport&format=json&protocol=socks5&timeout=10000"))
                            .header("User-Agent", "Mozilla/5.0")
                            .build();
                    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                    McVPN.LOGGER.info("Proxyscrape V4 Response Code: {}", response.statusCode());
                    
                    // A body that is not JSON makes Gson throw, and the surrounding catch logs it.
                    // A JSON null body gives null, which the check below turns into the warning
                    // branch.
                    JsonObject json = new Gson().fromJson(response.body(), JsonObject.class);
                    if (json != null && json.has("proxies") && json.get("proxies").isJsonArray()) {
                        JsonArray data = json.getAsJsonArray("proxies");
                        McVPN.LOGGER.info("Proxyscrape V4 returned {} proxies", data.size());
                        synchronized (CACHED_VPNS) {
                            for (JsonElement el : data) {
                                try {
                                    JsonObject obj = el.getAsJsonObject();
                                    String ip = obj.get("ip").getAsString();
                                    int port = obj.get("port").getAsInt();

                                    // Take country from ip_data if available
                                    String cc = obj.has("ip_data") && obj.getAsJsonObject("ip_data").has("country_code")
                                            ? obj.getAsJsonObject("ip_data").get("country_code").getAsString() : "Unknown";
                                    // The country name falls back to the code. For example,
                                    // ip_data holding only country_code "FR" gives country "FR"
                                    // and code "FR", and an entry without ip_data gives "Unknown"
                                    // for both.
                                    String country = obj.has("ip_data") && obj.getAsJsonObject("ip_data").has("country")
                                            ? obj.getAsJsonObject("ip_data").get("country").getAsString() : cc;

                                    // Entries start with region "Unknown", UNKNOWN status and a
                                    // ping of -1. A malformed element throws inside the inner try
                                    // and is skipped alone.
                                    CACHED_VPNS.add(new VpnEntryData(country, cc, "Unknown", ip, port));
                                } catch (Exception ignored) {}
                            }
                        }
                    } else {
                        McVPN.LOGGER.warn("Proxyscrape V4 response missing 'proxies' array: {}", response.body());
                    }
                } catch (Exception e) {
                    McVPN.LOGGER.error("Failed to fetch from Proxyscrape V4", e);
                }

                // Proxy-List.download
                try {
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create("https://www.proxy-list.download/api/v1/get?type=socks5"))
                            .header("User-Agent", "Mozilla/5.0")
                            .build();
                    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                    String body = response.body();
                    if (body != null && !body.isBlank()) {
                        String[] lines = body.split("\n");
                        synchronized (CACHED_VPNS) {
                            for (String line : lines) {
                                try {
                                    line = line.trim();
                                    if (line.isEmpty()) continue;
                                    String[] parts = line.split(":");
                                    if (parts.length >= 2) {
                                        String ip = parts[0];
                                        int port = Integer.parseInt(parts[1]);
                                        CACHED_VPNS.add(new VpnEntryData("Unknown", "Unknown", "Unknown", ip, port));
                                    }
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                } catch (Exception e) {
                    McVPN.LOGGER.error("Failed to fetch from Proxy-List.download", e);
                }

                // Geonode
                try {
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create("https://proxylist.geonode.com/api/proxy-list?limit=500&page=1&sort_by=lastChecked&sort_type=desc&protocols=socks5"))
                            .header("User-Agent", "Mozilla/5.0")
                            .build();
                    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                    JsonObject json = new Gson().fromJson(response.body(), JsonObject.class);
                    if (json != null && json.has("data") && json.get("data").isJsonArray()) {
                        JsonArray data = json.getAsJsonArray("data");
                        synchronized (CACHED_VPNS) {
                            for (JsonElement el : data) {
                                try {
                                    JsonObject obj = el.getAsJsonObject();
                                    String ip = obj.get("ip").getAsString();
                                    // This feed's port is read as a string and parsed, so "1080"
                                    // and a numeric 1080 both work, but a non-numeric value skips
                                    // the element.
                                    int port = Integer.parseInt(obj.get("port").getAsString());
                                    // The 'country' field is treated as a country code
                                    String cc = obj.get("country").getAsString();
                                    // The feed's value is used as a code, and its English display
                                    // name replaces it when one is found. Otherwise, or if the
                                    // Locale call throws, the code itself is kept as the name.
                                    String cName = cc;
                                    try {
                                        cName = new Locale("", cc).getDisplayCountry(Locale.ENGLISH);
                                        if (cName == null || cName.isBlank()) cName = cc;
                                    } catch (Throwable t) {}
                                    
                                    // A missing or JSON-null region becomes "Unknown", so the sort
                                    // and the row title never meet a null region.
                                    String region = obj.has("region") && !obj.get("region").isJsonNull() ? obj.get("region").getAsString() : "Unknown";
                                    
                                    CACHED_VPNS.add(new VpnEntryData(cName, cc, region, ip, port));
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                } catch (Exception e) {
                    McVPN.LOGGER.error("Failed to fetch from Geonode", e);
                }

                // Proxyscan (EU countries)
                try {
                    // The 31 codes are joined into one comma-separated country parameter for a
                    // single request.
                    String eu = String.join(",", EU_CODES);
                    String url = "https://www.proxyscan.io/api/proxy?type=socks5&limit=100&last_check=3600&country=" + eu;
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(url))
                            .header("User-Agent", "Mozilla/5.0")
                            .build();
                    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                    // This feed's root is a bare array, and its keys are capitalised ("Ip",
                    // "Port", "Location"), unlike the other JSON feeds.
                    JsonElement root = new Gson().fromJson(response.body(), JsonElement.class);
                    if (root != null && root.isJsonArray()) {
                        for (JsonElement el : root.getAsJsonArray()) {
                            try {
                                JsonObject obj = el.getAsJsonObject();
                                String ip = obj.get("Ip").getAsString();
                                int port = obj.get("Port").getAsInt();
                                String cc = null;
                                String cName = null;
                                if (obj.has("Location") && obj.get("Location").isJsonObject()) {
                                    JsonObject loc = obj.getAsJsonObject("Location");
                                    if (loc.has("countryCode") && !loc.get("countryCode").isJsonNull())
                                        cc = loc.get("countryCode").getAsString();
                                    if (loc.has("country") && !loc.get("country").isJsonNull())
                                        cName = loc.get("country").getAsString();
                                }
                                // A missing or blank code becomes "Unknown", and a missing name
                                // falls back to the code, so a Location holding only countryCode
                                // "DE" shows "DE" as its name.
                                if (cc == null || cc.isBlank()) cc = "Unknown";
                                if (cName == null || cName.isBlank()) cName = cc;
                                // Here the lock is taken once per entry rather than around the
                                // whole loop.
                                synchronized (CACHED_VPNS) {
                                    CACHED_VPNS.add(new VpnEntryData(cName, cc, "Unknown", ip, port));
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                } catch (Exception e) {
                    McVPN.LOGGER.error("Failed to fetch from Proxyscan", e);
                }

                // ProxyScrape EU per-country
                try {
                    // One request per code, sent one after another. A failure for one country is
                    // skipped silently and the loop moves on to the next code.
                    for (String cc : EU_CODES) {
                        try {
                            String url = "https://api.proxyscrape.com/v3/free-proxy-list/get?request=displayproxies&proxy_format=ipport&format=text&protocol=socks5&timeout=3000&country=" + cc;
                            HttpRequest request = HttpRequest.newBuilder()
                                    .uri(URI.create(url))
                                    .header("User-Agent", "Mozilla/5.0")
                                    .build();
                            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                            String body = response.body();
                            if (body == null || body.isBlank()) continue;
                            String[] lines = body.split("\n");
                            synchronized (CACHED_VPNS) {
                                for (String line : lines) {
                                    try {
                                        line = line.trim();
                                        if (line.isEmpty()) continue;
                                        String[] parts = line.split(":");
                                        if (parts.length >= 2) {
                                            String ip = parts[0].trim();
                                            int port = Integer.parseInt(parts[1].trim());
                                            // The code comes from the request rather than the
                                            // response, so every line in this body is tagged with
                                            // the country that was asked for.
                                            String cName = cc;
                                            try {
                                                cName = new Locale("", cc).getDisplayCountry(Locale.ENGLISH);
                                                if (cName == null || cName.isBlank()) cName = cc;
                                            } catch (Throwable ignored) {}
                                            CACHED_VPNS.add(new VpnEntryData(cName, cc, "Unknown", ip, port));
                                        }
                                    } catch (Exception ignored) {}
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                } catch (Exception e) {
                    McVPN.LOGGER.error("Failed to fetch from ProxyScrape EU", e);
                }

                // Supplemental: Generic feed (if needed)
                if (CACHED_VPNS.size() < 100) {
                    // Runs only when fewer than 100 entries were collected so far, counting
                    // duplicates, since deduplication happens afterwards. A null body makes split
                    // throw, and the catch below logs it.
                    try {
                        HttpRequest request = HttpRequest.newBuilder()
                                .uri(URI.create("https://raw.githubusercontent.com/example-user/SOCKS-List/master/socks5.txt"))
                                .header("User-Agent", "Mozilla/5.0")
                                .build();
                        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                        String[] lines = response.body().split("\n");
                        synchronized (CACHED_VPNS) {
                            for (String line : lines) {
                                try {
                                    line = line.trim();
                                    if (line.isEmpty()) continue;
                                    String[] parts = line.split(":");
                                    if (parts.length >= 2) {
                                        String ip = parts[0];
                                        int port = Integer.parseInt(parts[1]);
                                        CACHED_VPNS.add(new VpnEntryData("Unknown", "Unknown", "Unknown", ip, port));
                                    }
                                } catch (Exception ignored) {}
                            }
                        }
                    } catch (Exception e) {
                        McVPN.LOGGER.error("Failed to fetch from the generic feed", e);
                    }
                }

                // Final pass: Deduplicate by IP:Port
                synchronized (CACHED_VPNS) {
                    List<VpnEntryData> unique = new ArrayList<>();
                    Set<String> seen = new HashSet<>();
                    for (VpnEntryData data : CACHED_VPNS) {
                        String key = data.ip + ":" + data.port;
                        if (seen.add(key)) {
                            unique.add(data);
                        }
                    }
                    // The list is emptied and refilled inside the same lock, so populateList never
                    // copies it half-rebuilt.
                    CACHED_VPNS.clear();
                    CACHED_VPNS.addAll(unique);
                    McVPN.LOGGER.info("Total unique proxies after fetching: {}", CACHED_VPNS.size());
                }

                // Enrich unknown info concurrently (limited)
                int enrichLimit = 150;
                // Counts lookups started, at most enrichLimit (150). Calls for an IP already in
                // GEO_CACHE return at once but still count, so fewer than 150 real requests may be
                // sent.
                int enriched = 0;
                synchronized (CACHED_VPNS) {
                    for (VpnEntryData d : CACHED_VPNS) {
                        if (("Unknown".equalsIgnoreCase(d.country)) || ("Unknown".equalsIgnoreCase(d.countryCode))) {
                            if (enriched >= enrichLimit) break;
                            geoEnrichAsync(d);
                            enriched++;
                        }
                    }
                    // Each unique proxy is probed once; its result rebuilds the list.
                    for (VpnEntryData d : CACHED_VPNS) {
                        // Every remaining entry gets its own probe task. Each one reports back
                        // separately and rebuilds the list when it finishes.
                        preflightAsync(d);
                    }
                }

                // Queues a rebuild of this instance's list. If this screen was closed during the
                // fetch, its widget is no longer visible, and the probe callbacks refresh
                // whichever VpnListScreen is showing.
                class_310.method_1551().execute(this::populateList);

            } catch (Exception e) {
                McVPN.LOGGER.error("Global fetch error", e);
            } finally {
                loading = false;
            }
        });
    }

    /**
     * The value type of GEO_CACHE. PENDING and FAILED hold identical empty strings, so they can
     * only be told apart by reference. containsKey treats both as known, so a failed IP is not
     * looked up again.
     */
    private static class Geo {
        static final Geo PENDING = new Geo("", "", "");
        static final Geo FAILED = new Geo("", "", "");
        final String country;
        final String countryCode;
        final String region;
        Geo(String country, String countryCode, String region) {
            this.country = country; this.countryCode = countryCode; this.region = region;
        }
    }

    /**
     * Sends one location request per IP. On success it copies country, code and region into every
     * matching entry that is still unknown and rebuilds the visible list. On failure it marks the
     * IP FAILED and changes nothing.
     */
    private void geoEnrichAsync(VpnEntryData data) {
        if (data == null || data.ip == null) return;
        if (GEO_CACHE.containsKey(data.ip)) return;
        GEO_CACHE.put(data.ip, Geo.PENDING);

        // The cache entry is written before this task starts, so a second call for the same IP
        // returns early even while this request is still running.
        CompletableFuture.runAsync(() -> {
            try {
                HttpClient http = HttpClient.newBuilder()
                        .followRedirects(HttpClient.Redirect.NORMAL)
                        .proxy(NO_PROXY_SELECTOR)
                        .build();
                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create("http://ip-api.com/json/" + data.ip + "?fields=status,country,countryCode,regionName"))
                        .header("User-Agent", "Mozilla/5.0")
                        .build();
                HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
                JsonObject json = new Gson().fromJson(resp.body(), JsonObject.class);
                if (json != null && json.has("status") && "success".equalsIgnoreCase(json.get("status").getAsString())) {
                    // Each field falls back to the entry's current value when the response lacks
                    // it or holds JSON null, so a success without regionName keeps the old region.
                    String cc = json.has("countryCode") && !json.get("countryCode").isJsonNull() ? json.get("countryCode").getAsString() : data.countryCode;
                    String cn = json.has("country") && !json.get("country").isJsonNull() ? json.get("country").getAsString() : data.country;
                    String rg = json.has("regionName") && !json.get("regionName").isJsonNull() ? json.get("regionName").getAsString() : data.region;
                    GEO_CACHE.put(data.ip, new Geo(cn, cc, rg));

                    // Update UI
                    class_310.method_1551().execute(() -> {
                        // The fields are written on the client thread, and the list is rebuilt
                        // right after so the new country and flag appear. Every still-unknown
                        // entry with this IP takes the result, as only the first one sent a lookup.
                        synchronized (CACHED_VPNS) {
                            // Matching is by IP alone, so proxies on different ports of the same
                            // host all take one result. Entries whose country and code are both
                            // already known keep their data.
                            for (VpnEntryData d : CACHED_VPNS) {
                                if (data.ip.equals(d.ip) && ("Unknown".equalsIgnoreCase(d.country) || "Unknown".equalsIgnoreCase(d.countryCode))) {
                                    d.countryCode = cc;
                                    d.country = cn;
                                    d.region = rg;
                                }
                            }
                        }
                        // Rebuilds whichever VpnListScreen is now showing, not the instance that
                        // started the lookup, so a reopened screen also gets the update.
                        if (class_310.method_1551().field_1755 instanceof VpnListScreen screen) screen.populateList();
                    });
                } else {
                    GEO_CACHE.put(data.ip, Geo.FAILED);
                }
            } catch (Exception e) {
                GEO_CACHE.put(data.ip, Geo.FAILED);
            }
        });
    }

    /**
     * Times a SOCKS5 no-auth greeting and a CONNECT request through the proxy, then stores status
     * and ping on the entry through a queued task. Any exception, including a timeout, gives DEAD
     * with ping -1.
     */
    private void preflightAsync(VpnEntryData item) {
        CompletableFuture.runAsync(() -> {
            long start = -1L;
            Socket sock = null;
            Status st = Status.UNKNOWN;
            int latency = -1;
            try {
                start = System.currentTimeMillis();
                sock = new Socket();
                // The connect and each later read are both limited to 2500 ms, so an unresponsive
                // proxy is marked DEAD after about 2.5 seconds at one step.
                int connectTimeout = 2500;
                sock.connect(new InetSocketAddress(item.ip, item.port), connectTimeout);
                sock.setSoTimeout(2500);
                InputStream raw = sock.getInputStream();
                OutputStream out = sock.getOutputStream();

                // SOCKS5: greeting
                out.write(new byte[]{5, 1, 0}); // VER=5, NMETHODS=1, NO AUTH
                // The reply must be exactly version 5 and method 0. A proxy that demands
                // authentication, or closes before two bytes arrive, throws here and is marked
                // DEAD.
                out.flush();
                byte[] resp = raw.readNBytes(2);
                if (resp.length != 2 || resp[0] != 5 || resp[1] != 0) {
                    throw new RuntimeException("SOCKS5 no-auth not accepted");
                }
                // SOCKS5: CONNECT example.com:80
                byte[] host = "example.com".getBytes(StandardCharsets.US_ASCII);
                // The request is 7 fixed bytes plus the host. For "example.com" (11 bytes) that
                // gives an 18-byte array: header bytes at 0 to 4, the host at 5 to 15, and port 80
                // as 0 and 80 at 16 and 17.
                int hostLen = host.length;
                int port = 80;
                byte[] req = new byte[7 + hostLen];
                req[0] = 5; // VER
                req[1] = 1; // CMD connect
                req[2] = 0; // RSV
                req[3] = 3; // ATYP domain
                req[4] = (byte) hostLen; // DST.ADDR len
                System.arraycopy(host, 0, req, 5, hostLen);
                req[5 + hostLen] = (byte) ((port >> 8) & 0xFF);
                req[6 + hostLen] = (byte) (port & 0xFF);
                out.write(req);
                out.flush();

                // Reads up to five bytes of the reply and ignores the rest of it. Only the second
                // byte, the reply code, is checked. readNBytes returns fewer bytes if the stream
                // ends first.
                byte[] rep = raw.readNBytes(5);
                // Minimal read ensures server responded
                if (rep.length < 2 || rep[1] != 0) {
                    // A short reply is reported with -1 as the code. The message only reaches the
                    // catch, which sets DEAD.
                    throw new RuntimeException("SOCKS5 connect failed (REP=" + (rep.length>=2? rep[1] : -1) + ")");
                }
                long end = System.currentTimeMillis();
                // The time covers the TCP connect and both protocol round trips, not a single
                // ping.
                latency = (int) (end - start);

                // Under 400 ms is ALIVE, and every other completed handshake is SLOW. For example,
                // 350 ms gives ALIVE, while 900 ms and 1500 ms both give SLOW.
                if (latency < 400) st = Status.ALIVE;
                else if (latency < 1200) st = Status.SLOW;
                else st = Status.SLOW;
            } catch (Throwable t) {
                // UNKNOWN is never the final result: every finished probe ends as ALIVE, SLOW or
                // DEAD.
                st = Status.DEAD;
            } finally {
                // Runs after both success and failure, so the socket is closed and a result is
                // always posted, even when the connect fails before any bytes are sent.
                try { if (sock != null) sock.close(); } catch (Exception ignored) {}
                final int finalLatency = latency;
                final Status finalStatus = st;
                // Status and ping are written inside the queued task rather than from the probe
                // thread, and the list is rebuilt right after in the same task.
                class_310.method_1551().execute(() -> {
                    item.status = finalStatus;
                    item.pingMs = finalLatency;
                    // The list shown now is rebuilt, even if it was reopened after this probe started.
                    if (class_310.method_1551().field_1755 instanceof VpnListScreen screen) screen.populateList();
                });
            }
        });
    }

    /**
     * Clears the rows and rebuilds them from a snapshot of the shared list, so background threads
     * can keep adding to CACHED_VPNS while the rows are made. It does nothing before the widget
     * exists.
     */
    private void populateList() {
        if (vpnList == null) return;
        vpnList.method_25339();
        List<VpnEntryData> source;
        synchronized (CACHED_VPNS) {
            source = new ArrayList<>(CACHED_VPNS);
        }
        // filter
        if (filterAliveOnly) {
            // With the filter on, only ALIVE and SLOW remain. UNKNOWN entries that are still being
            // probed are hidden as well as DEAD ones.
            source.removeIf(d -> d.status != Status.ALIVE && d.status != Status.SLOW);
        }
        // sort
        source.sort((a, b) -> {
            // Ordered by status rank, then ping, then country, region, and finally the "ip:port"
            // string. For example, ALIVE at 120 ms comes before ALIVE at 300 ms, which comes
            // before any SLOW entry.
            int ra = statusRank(a.status);
            int rb = statusRank(b.status);
            if (ra != rb) return Integer.compare(ra, rb);
            // A ping of -1 counts as Integer.MAX_VALUE, so entries without a measurement sort
            // after measured ones of the same status.
            int pa = (a.pingMs >= 0 ? a.pingMs : Integer.MAX_VALUE);
            int pb = (b.pingMs >= 0 ? b.pingMs : Integer.MAX_VALUE);
            if (pa != pb) return Integer.compare(pa, pb);
            // The name comparisons assume non-null country and region. Every constructor call and
            // every lookup fallback in this file supplies a value.
            int c = a.country.compareToIgnoreCase(b.country);
            if (c != 0) return c;
            c = a.region.compareToIgnoreCase(b.region);
            if (c != 0) return c;
            return (a.ip+":"+a.port).compareTo(b.ip+":"+b.port);
        });
        // New VpnEntry objects are built on each rebuild, so per-row state such as the last click
        // time starts over each time the list is refreshed.
        for (VpnEntryData data : source) {
            this.vpnList.method_25321(new VpnEntry(data));
        }
    }
    /**
     * Gives the sort order ALIVE, SLOW, UNKNOWN, DEAD. The switch covers all four constants and
     * has no default branch.
     */
    private int statusRank(Status s) {
        return switch (s) {
            case ALIVE -> 0;
            case SLOW -> 1;
            case UNKNOWN -> 2;
            case DEAD -> 3;
        };
    }
    /**
     * Read both when the button is first made and after each toggle.
     */
    private String getFilterLabel() {
        return "Alive only: " + (filterAliveOnly ? "ON" : "OFF");
    }

    /**
     * Draws the background first and the widgets next, then the centred title at y 8 and, while a
     * fetch runs, a centred loading text. Any Throwable is logged, so a failure drops only that
     * frame's drawing.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        try {
            this.method_25420(context, mouseX, mouseY, delta); // renderBackground
            super.method_25394(context, mouseX, mouseY, delta);

            if (this.vpnList == null) McVPN.LOGGER.error("vpnList is null during render!");

            // The title is drawn in the 32-pixel bar left free above the list widget.
            context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 8, 0xFFFFFFFF);
            if (loading) {
                context.method_25300(this.field_22793, "Loading...", this.field_22789 / 2, this.field_22790 / 2, 0xFFFFFFFF);
            }
        } catch (Throwable t) {
            McVPN.LOGGER.error("CRITICAL ERROR in VpnListScreen.render", t);
        }
    }

    /**
     * Draws the whole 32 by 32 texture at (x, y), starting from its top-left corner. If the
     * download has not finished yet, the id may still have no texture behind it.
     */
    private void drawFlag(class_332 context, class_2960 flagId, int x, int y) {
        context.method_25290(
                class_1921::method_62277,
                flagId,
                x, y,
                0.0f, 0.0f, // u, v (start from top-left)
                32, 32, // width, height
                32, 32 // textureWidth, textureHeight
        );
    }

    /**
     * Returns to the parent screen by passing it to method_1507.
     */
    @Override
    public void method_25419() {
        McVPN.LOGGER.info("VpnListScreen close() called. Setting screen back to: {}", this.parent.getClass().getSimpleName());
        this.field_22787.method_1507(this.parent);
    }

    /**
     * Key 256 closes through method_25419, so the parent is restored. Every other key goes to the
     * superclass.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { // 256 is the ESC key code in GLFW
            this.method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    // Data class
    private static class VpnEntryData {
        /**
         * Location fields are volatile because lookup callbacks write them while other threads may
         * read them. ip and port are final and form the dedup key.
         */
        volatile String country;
        volatile String countryCode;
        volatile String region;
        final String ip;
        final int port;
        volatile Status status = Status.UNKNOWN;
        volatile int pingMs = -1;
        VpnEntryData(String country, String countryCode, String region, String ip, int port) {
            this.country = country;
            this.countryCode = countryCode;
            this.region = region;
            this.ip = ip;
            this.port = port;
        }
    }

    /**
     * UNKNOWN is each entry's state until its probe reports.
     */
    private enum Status { UNKNOWN, ALIVE, SLOW, DEAD }

    /**
     * The list widget, which returns a fixed 300 from method_25322 and passes everything else to
     * the superclass.
     */
    class VpnListWidget extends class_4280<VpnEntry> {
        public VpnListWidget(class_310 client, int width, int height, int top, int itemHeight) {
            super(client, width, height, top, itemHeight);
        }
        @Override
        public int method_25322() {
            return 300;
        }
        @Override
        public int method_25321(VpnEntry entry) {
            return super.method_25321(entry);
        }
        @Override
        public void method_25339() {
            super.method_25339();
        }
        @Nullable
        @Override
        public class_364 method_25399() {
            return super.method_25336();
        }
    }

    /**
     * One row, holding the shared VpnEntryData and reading it on every draw, so status and ping
     * updates show without rebuilding. The flag id, however, is chosen once when the row is built.
     */
    class VpnEntry extends class_4280.class_4281<VpnEntry> {
        private final VpnEntryData data;
        /**
         * Per-row time of the last click, used to detect a double-click within 250 ms.
         */
        private long lastClickTime = 0;
        /**
         * Null when the code is missing or unknown, and then the row draws a grey placeholder
         * instead.
         */
        private class_2960 flagId;

        public VpnEntry(VpnEntryData data) {
            this.data = data;
            // The flag is chosen from the code at build time. A code filled in later by a lookup
            // only shows after populateList builds a new row.
            this.flagId = getFlagTexture(normalizeCountryCode(data.countryCode));
        }

        /**
         * Trims and lowercases the code, maps empty or "unknown" to null, and maps "uk" to "gb".
         * For example, " UK " gives "gb" and "DE" gives "de".
         */
        private String normalizeCountryCode(String cc) {
            if (cc == null) return null;
            cc = cc.trim().toLowerCase();
            if (cc.length() == 0 || cc.equals("unknown")) return null;
            if (cc.equals("uk")) return "gb";
            return cc;
        }

        /**
         * Returns the cached id for a code, or makes a new id, caches it, and starts a single
         * download of that flag image. The id is returned at once, before the image exists.
         */
        private class_2960 getFlagTexture(String countryCode) {
            if (countryCode == null || countryCode.isEmpty()) return null;
            // Normalizing again is harmless, because the function returns its own output
            // unchanged.
            String cc = normalizeCountryCode(countryCode);
            if (cc == null) return null;
            // The check and insert are done under one lock, so two rows with the same code cannot
            // both start a download.
            synchronized (FLAG_CACHE) {
                if (FLAG_CACHE.containsKey(cc)) return FLAG_CACHE.get(cc);
                class_2960 id = class_2960.method_60655("mcvpn", "flags/" + cc);
                FLAG_CACHE.put(cc, id);

                // Downloads and decodes off-thread, then builds the texture and hands it with id
                // to method_4616 in a task queued through execute. Download or decode errors are
                // only logged, and the cached id stays without a texture.
                CompletableFuture.runAsync(() -> {
                    try {
                        HttpClient http = HttpClient.newBuilder()
                                .followRedirects(HttpClient.Redirect.NORMAL)
                                .proxy(NO_PROXY_SELECTOR)
                                .build();
                        HttpRequest req = HttpRequest.newBuilder()
                                .uri(URI.create("https://flagcdn.com/w32/" + cc + ".png"))
                                .header("User-Agent", "Mozilla/5.0")
                                .build();
                        HttpResponse<byte[]> resp = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
                        byte[] bytes = resp.body();
                        // An empty or missing body ends the task quietly, leaving the id without a
                        // texture.
                        if (bytes == null || bytes.length == 0) return;

                        try (InputStream in = new ByteArrayInputStream(bytes)) {
                            class_1011 image = class_1011.method_4309(in);
                            // The decoded image belongs to this queued task from here. If no
                            // texture can be made, the image is closed here.
                            class_310.method_1551().execute(() -> {
                                class_1043 texture = createFlagTexture("mcvpn-flag-" + cc, image);
                                if (texture != null) {
                                    class_310.method_1551().method_1531().method_4616(id, texture);
                                } else {
                                    image.close();
                                    McVPN.LOGGER.warn("Failed to create texture for flag {}", cc);
                                }
                            });
                        }
                    } catch (Exception e) {
                        McVPN.LOGGER.error("Failed to load flag for " + cc, e);
                    }
                });
                return id;
            }
        }

        /**
         * Builds the texture through reflection. It first tries a constructor taking a name
         * supplier and the image. Failing that, it makes a blank texture of the image's size and
         * moves the pixels in. It returns null only when construction itself fails.
         */
        private class_1043 createFlagTexture(String debugName, class_1011 image) {
            try {
                // Try the constructor(Supplier<String>, NativeImage)
                try {
                    // If this constructor exists, the image is handed to it and is not closed
                    // here.
                    java.lang.reflect.Constructor<class_1043> ctor = class_1043.class.getDeclaredConstructor(Supplier.class, class_1011.class);
                    ctor.setAccessible(true);
                    return ctor.newInstance((Supplier<String>) () -> debugName, image);
                } catch (NoSuchMethodException e) {
                    // Fallback: (String, int width, int height, boolean) constructor
                    java.lang.reflect.Constructor<class_1043> fallbackCtor = class_1043.class.getDeclaredConstructor(String.class, int.class, int.class, boolean.class);
                    // The image's two size values are passed to the fallback constructor, which
                    // makes an empty texture that must then be filled and uploaded.
                    fallbackCtor.setAccessible(true);
                    class_1043 tex = fallbackCtor.newInstance(debugName, image.method_4307(), image.method_4323(), false);
                    
                    // Try to copy pixels so upload works
                    try {
                        // Get the texture's internal image and copy pixels into it
                        java.lang.reflect.Method getImage = class_1043.class.getMethod("getImage");
                        // Pixels are copied only when getImage returns a class_1011. Otherwise the
                        // decoded image is closed without copying.
                        getImage.setAccessible(true);
                        Object dstObj = getImage.invoke(tex);
                        if (dstObj instanceof class_1011 dst) {
                            java.lang.reflect.Method setColorMethod = null;
                            java.lang.reflect.Method getColorMethod = null;
                            // Scan class_1011 methods for best-effort color copy
                            for (java.lang.reflect.Method m : class_1011.class.getDeclaredMethods()) {
                                // Picks any declared method shaped like a setter taking three ints
                                // and returning void, and a getter taking two ints and returning
                                // int. If several match, the last one met in the scan is used.
                                Class<?>[] p = m.getParameterTypes();
                                if (p.length == 3 && p[0] == int.class && p[1] == int.class && p[2] == int.class && m.getReturnType() == void.class) {
                                    setColorMethod = m;
                                }
                                if (p.length == 2 && p[0] == int.class && p[1] == int.class && m.getReturnType() == int.class) {
                                    getColorMethod = m;
                                }
                            }
                            if (setColorMethod != null && getColorMethod != null) {
                                setColorMethod.setAccessible(true);
                                getColorMethod.setAccessible(true);
                                // Walks rows up to method_4323 and columns up to method_4307,
                                // reading each pixel from the source and writing it at the same
                                // place in the texture's own image.
                                for (int y = 0; y < image.method_4323(); y++) {
                                    for (int x = 0; x < image.method_4307(); x++) {
                                        int argb = (int) getColorMethod.invoke(image, x, y);
                                        setColorMethod.invoke(dst, x, y, argb);
                                    }
                                }
                            }
                        }
                        // The texture keeps its own image, not this one, so the decoded image is freed.
                        image.close();
                    } catch (Throwable t) {
                         // Pixel copy failed; try setImage as last resort
                         try {
                             // Used only when the copy threw. The decoded image is handed to the
                             // texture, and it is closed only if this call also fails.
                             java.lang.reflect.Method setImage = class_1043.class.getDeclaredMethod("setImage", class_1011.class);
                             setImage.setAccessible(true);
                             setImage.invoke(tex, image);
                         } catch (Throwable ignored) {
                             image.close();
                         }
                    }

                    // Tries an upload with no arguments, then one taking three ints and a boolean
                    // called with zeros and false. The texture is returned whether or not either
                    // upload works.
                    try {
                        java.lang.reflect.Method uploadNoArgs = class_1043.class.getMethod("upload");
                        uploadNoArgs.setAccessible(true);
                        uploadNoArgs.invoke(tex);
                        return tex;
                    } catch (Throwable ignored) {
                        try {
                            // Try int-based upload(int, int, int, boolean) if no-args not found
                            java.lang.reflect.Method uploadParams = class_1043.class.getMethod("upload", int.class, int.class, int.class, boolean.class);
                            uploadParams.setAccessible(true);
                            uploadParams.invoke(tex, 0, 0, 0, false);
                            return tex;
                        } catch (Throwable ignored2) {}
                    }
                    return tex;
                }
            } catch (Throwable t) {
                McVPN.LOGGER.warn("Could not construct NativeImageBackedTexture reflectively: {}", t.toString());
                return null;
            }
        }

        /**
         * Draws the row background, the flag or a placeholder, three text lines on the left, and a
         * status square with its text at 260 pixels in.
         */
        @Override
        public void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float tickDelta) {
            // Even and odd rows get different fill colours, so rows alternate.
            int rowBg = (index % 2 == 0) ? 0x1AFFFFFF : 0x10000000;
            context.method_25294(x, y, x + entryWidth, y + entryHeight, rowBg);

            if (flagId != null) {
                VpnListScreen.this.drawFlag(context, flagId, x, y + 2);
            } else {
                // The placeholder covers the same 32 by 32 area at y + 2 that drawFlag would use.
                context.method_25294(x, y + 2, x + 32, y + 34, 0xFF444444);
            }

            // Shows the country followed by the region in brackets, for example "Germany
            // (Unknown)" when no region was found.
            String title = data.country + " (" + data.region + ")";
            context.method_25303(VpnListScreen.this.field_22793, title, x + 38, y + 2, 0xFFFFFF00);

            String address = data.ip + ":" + data.port;
            context.method_25303(VpnListScreen.this.field_22793, address, x + 38, y + 15, 0xFFFFFFFF);

            context.method_25303(VpnListScreen.this.field_22793, "SOCKS5", x + 38, y + 26, 0xFF888888);

            // Status column
            int dotX = x + 260;
            // The square is 8 pixels wide and set 12 pixels down. Its text starts 12 pixels to the
            // right, one pixel higher.
            int dotY = y + 12;
            int color;
            String statusText;
            // ALIVE and SLOW show the measured ping, such as "320 ms", and fall back to words only
            // when the ping is negative. UNKNOWN falls to the default branch.
            switch (data.status) {
                case ALIVE -> {
                    color = 0xFF00CC44;
                    statusText = data.pingMs >= 0 ? data.pingMs + " ms" : "OK";
                }
                case SLOW -> {
                    color = 0xFFFFAA00;
                    statusText = data.pingMs >= 0 ? data.pingMs + " ms" : "Slow";
                }
                case DEAD -> {
                    color = 0xFFCC3333;
                    statusText = "Dead";
                }
                default -> {
                    color = 0xFF777777;
                    statusText = "Checking";
                }
            }
            context.method_25294(dotX, dotY, dotX + 8, dotY + 8, color);
            context.method_25303(VpnListScreen.this.field_22793, statusText, dotX + 12, dotY - 1, 0xFFFFFFFF);
        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            long currentTime = System.currentTimeMillis();
            // A second click within 250 ms on the same row counts as a double-click. The time is
            // kept per row, so a rebuild between the two clicks replaces the row and loses the
            // first click.
            if (currentTime - lastClickTime < 250) {
                // A double-click on a DEAD row is consumed and does nothing. lastClickTime is not
                // updated on this path.
                if (data.status == Status.DEAD) return true;
                // Hands the address to McVPN and then closes back to the parent screen.
                McVPN.setVpnEnabled(true, data.ip, data.port);
                VpnListScreen.this.method_25419();
                return true;
            }
            // A single click records its time and then passes the click on to the superclass.
            lastClickTime = currentTime;
            return super.method_25402(mouseX, mouseY, button);
        }

        /**
         * Returns the row's country and IP as text.
         */
        @Override
        public class_2561 method_37006() {
            return class_2561.method_43470(data.country + " " + data.ip);
        }
    }
}
