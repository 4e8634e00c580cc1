package top.evnono.app;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

/**
 * What the app talks to, served from the test: its fixed https addresses (through
 * URL.setURLStreamHandlerFactory, which can be set once per JVM, so it stays installed and answers
 * 404 for whatever is not served) and a RakNet responder on 127.0.0.1:19132, where the fallback
 * address setting points. Both stay up for the whole run, so the sync that every launch starts in
 * the background ends at once instead of waiting into the next test.
 */
public final class FakeServers {

    private static final Map<String, String> BODIES = new ConcurrentHashMap<>();
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    /** The reply to every unconnected ping; null answers nothing. */
    public static volatile byte[] pingReply;
    private static boolean started;

    private FakeServers() {}

    /** Forgets what was served and asked, and answers pings with a pong of 10 of 200 players. */
    public static synchronized void reset() throws Exception {
        if (!started) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected java.net.URLConnection openConnection(URL url) {
                    return new Connection(url);
                }
            } : null);
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 19132));
            Thread responder = new Thread(() -> {
                byte[] buffer = new byte[1500];
                while (true) {
                    try {
                        DatagramPacket ping = new DatagramPacket(buffer, buffer.length);
                        socket.receive(ping);
                        byte[] reply = pingReply;
                        if (reply != null) socket.send(new DatagramPacket(reply, reply.length, ping.getSocketAddress()));
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            responder.setDaemon(true);
            responder.start();
            started = true;
        }
        BODIES.clear();
        REQUESTS.clear();
        pingReply = pong("EVNONO", "1.21.0", 10, 200);
    }

    /** Runs the main looper until the app's background work makes done true, for ten seconds at most. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) throw new AssertionError("background work did not finish");
    }

    public static void serve(String url, String body) {
        BODIES.put(url, body);
    }

    /** An unconnected pong (0x1C) whose message is Edition;MOTD;protocol;version;online;max;... */
    public static byte[] pong(String motd, String version, int online, int max) {
        byte[] message = ("MCPE;" + motd + ";686;" + version + ";" + online + ";" + max + ";123;World;Survival;1;19132;19133;")
                .getBytes(StandardCharsets.UTF_8);
        byte[] magic = {0x00, (byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0xFE, (byte) 0xFE, (byte) 0xFE, (byte) 0xFE,
                (byte) 0xFD, (byte) 0xFD, (byte) 0xFD, (byte) 0xFD, 0x12, 0x34, 0x56, 0x78};
        return ByteBuffer.allocate(35 + message.length).put((byte) 0x1C).putLong(42L).putLong(7L).put(magic)
                .putShort((short) message.length).put(message).array();
    }

    private static String key(URL url) {
        return url.getProtocol() + "://" + url.getHost() + url.getPath();
    }

    private static final class Connection extends HttpURLConnection {
        Connection(URL url) {
            super(url);
        }

        @Override
        public void connect() {}

        @Override
        public int getResponseCode() {
            REQUESTS.add(key(url));
            return BODIES.containsKey(key(url)) ? 200 : 404;
        }

        @Override
        public InputStream getInputStream() throws FileNotFoundException {
            String body = BODIES.get(key(url));
            if (body == null) throw new FileNotFoundException(key(url));
            return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void disconnect() {}

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
