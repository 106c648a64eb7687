package stubs.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a public SOCKS5 proxy: no authentication, CONNECT by domain name or IPv4 address,
 * relayed for real. Names resolve the JVM's way (so through -Djdk.net.hosts.file). An optional
 * delay before its first reply makes it a slow proxy.
 */
public final class Socks5Server implements AutoCloseable {
    public final AtomicInteger connections = new AtomicInteger();
    private final ServerSocket server;
    private final int delayMs;

    public Socks5Server(InetSocketAddress address, int delayMs) throws IOException {
        this.server = new ServerSocket();
        this.server.bind(address);
        this.delayMs = delayMs;
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    connections.incrementAndGet();
                    new Thread(() -> serve(client)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "socks5 " + address);
        acceptor.start();
    }

    /** Starts one server a line of the file: "ip:port delayMs". */
    public static List<Socks5Server> startAll(Path list) throws IOException {
        List<Socks5Server> started = new ArrayList<>();
        for (String line : Files.readAllLines(list)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] words = line.trim().split("[: ]+");
            started.add(new Socks5Server(new InetSocketAddress(words[0], Integer.parseInt(words[1])),
                    words.length > 2 ? Integer.parseInt(words[2]) : 0));
        }
        return started;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.read() != 5) return;
            byte[] methods = in.readNBytes(in.readUnsignedByte());
            Thread.sleep(delayMs);
            boolean noAuth = false;
            for (byte method : methods) noAuth |= method == 0;
            out.write(new byte[] {5, (byte) (noAuth ? 0 : 0xFF)});
            if (!noAuth) return;
            byte[] head = in.readNBytes(4);
            // Only the IPv4 and domain-name address types are read; SOCKS5 also defines IPv6,
            // which falls to the null case here and gets reply 7.
            String host = switch (head[3]) {
                case 1 -> InetAddress.getByAddress(in.readNBytes(4)).getHostAddress();
                case 3 -> new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.US_ASCII);
                default -> null;
            };
            int port = in.readUnsignedShort();
            // Only CONNECT is served; SOCKS5 also defines BIND and UDP ASSOCIATE, which get reply
            // 7 here.
            if (head[1] != 1 || host == null) {
                out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            try (Socket target = new Socket(Proxy.NO_PROXY)) {
                try {
                    target.connect(new InetSocketAddress(host, port), 5000);
                } catch (IOException e) {
                    out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                    return;
                }
                out.write(new byte[] {5, 0, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port});
                Thread upstream = new Thread(() -> relay(in, target));
                upstream.start();
                relay(target.getInputStream(), client);
                upstream.join();
            }
        } catch (IOException | InterruptedException ignored) {
            // the client went away
        }
    }

    private static void relay(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            // either side closed
        }
    }
}
