/*
 * Gets the status of a Bedrock server, trying in turn a UDP RakNet unconnected ping to the given
 * host, the same ping to the fallback address, and then HTTP requests to the mcstatus.io API.
 * Every path of query ends in an immutable Status that is stored in a shared cache with its
 * timestamp, and getLastOrQuery returns that cache for 2500 ms before a new query is made. A
 * Status tells three cases apart: online, confirmed offline (the API answered that the server is
 * down), and a network error where nothing answered.
 */
package top.evnono.app.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * BedrockServerQuery — нативный пинг Bedrock-сервера по протоколу RakNet Offline Message
 * (отправка UDP-пакетов через DatagramSocket) с резервным запросом по HTTP к mcstatus.io.
 */
public class BedrockServerQuery {

    private static final String TAG = "BedrockServerQuery";

    // Сервер по умолчанию
    public static final String DEFAULT_HOST = "mc-server.example";
    // The fallback address is a setting (system property evnono.fallback_ip); tests point it at 127.0.0.1.
    public static final String DEFAULT_IP = System.getProperty("evnono.fallback_ip", "203.0.113.10");
    public static final int DEFAULT_PORT = 19132;

    // Короткий кэш последнего результата
    private static final long CACHE_TTL_MS = 2500L;
    /**
     * Volatile so a result written by one thread is seen by callers on other threads; these two
     * fields are written one after the other, not as a single unit.
     */
    private static volatile Status cachedStatus = null;
    private static volatile long lastQueryTime = 0L;

    // RakNet OfflineMessageID (16 байт)
    private static final byte[] RAKNET_MAGIC = new byte[] {
            (byte) 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0x00,
            (byte) 0xFE, (byte) 0xFE, (byte) 0xFE, (byte) 0xFE,
            (byte) 0xFD, (byte) 0xFD, (byte) 0xFD, (byte) 0xFD,
            (byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78
    };

    /**
     * Immutable result. online=true means the server answered, online=false with
     * isConfirmedOffline=true means the API reported it down, and both false means no source
     * answered.
     */
    public static class Status {
        public final boolean online;
        public final boolean isConfirmedOffline;
        public final int onlinePlayers;
        public final int maxPlayers;
        public final String motd;
        public final String cleanMotd;
        public final String version;
        public final long pingMs;
        public final String source;

        public Status(
                boolean online,
                boolean isConfirmedOffline,
                int onlinePlayers,
                int maxPlayers,
                String motd,
                String version,
                long pingMs,
                String source
        ) {
            this.online = online;
            this.isConfirmedOffline = isConfirmedOffline;
            // Negative counts are clamped to zero, so a reply of -1 players is stored as 0.
            this.onlinePlayers = Math.max(0, onlinePlayers);
            this.maxPlayers = Math.max(0, maxPlayers);
            this.motd = motd == null ? "" : motd;
            // Worked from the motd after null is turned into "", so cleanMotd is never null;
            // "§aHello §lWorld" becomes "Hello World".
            this.cleanMotd = stripColorCodes(this.motd);
            this.version = version == null ? "" : version;
            this.pingMs = pingMs;
            this.source = source == null ? "unknown" : source;
        }

        public static Status online(int onlinePlayers, int maxPlayers, String motd, String version, long pingMs, String source) {
            return new Status(true, false, onlinePlayers, maxPlayers, motd, version, pingMs, source);
        }

        public static Status confirmedOffline(String source) {
            // pingMs is -1 for both non-online cases, so a negative ping marks a result without a
            // measured round trip.
            return new Status(false, true, 0, 0, "", "", -1, source);
        }

        public static Status networkError(String source) {
            return new Status(false, false, 0, 0, "", "", -1, source);
        }

        /**
         * Writes cleanMotd, not the raw motd, so color codes never reach the JSON; string fields
         * go through escapeJson.
         */
        public String toJson() {
            return "{" +
                    "\"online\":" + online + "," +
                    "\"players\":{\"online\":" + onlinePlayers + ",\"max\":" + maxPlayers + "}," +
                    "\"version\":\"" + escapeJson(version) + "\"," +
                    "\"motd\":\"" + escapeJson(cleanMotd) + "\"," +
                    "\"source\":\"" + escapeJson(source) + "\"," +
                    "\"ping\":" + pingMs +
                    "}";
        }
    }

    /**
     * Главный быстрый пинг с защитой: UDP (RakNet Ping) ➔ HTTP (mcstatus.io)
     */
    public static Status query() {
        // Uses the default host, so the UDP step is followed by the fallback-IP step whenever the
        // host ping fails.
        return query(DEFAULT_HOST, DEFAULT_PORT, 2000);
    }

    /**
     * A cached result of any kind, including a network error, is returned while it is under 2500
     * ms old; for example, a query stored at t=10000 is reused at t=12400 but not at t=12500.
     */
    public static Status getLastOrQuery(String host, int port, int timeoutMs) {
        long now = System.currentTimeMillis();
        Status cached = cachedStatus;
        if (cached != null && (now - lastQueryTime) < CACHE_TTL_MS) {
            return cached;
        }
        return query(host, port, timeoutMs);
    }

    public static Status query(String host, int port, int timeoutMs) {
        // 1. Пытаемся нативно через RakNet UDP сокет
        Status nativeStatus = queryRakNetUdp(host, port, timeoutMs);
        // queryRakNetUdp returns either null or an online Status, so a null here means the UDP
        // ping failed for any reason.
        if (nativeStatus != null && nativeStatus.online) {
            cachedStatus = nativeStatus;
            lastQueryTime = System.currentTimeMillis();
            Log.d(TAG, "RakNet UDP ping (" + host + ") succeeded: " + nativeStatus.onlinePlayers + "/" + nativeStatus.maxPlayers);
            return nativeStatus;
        }

        // 1.5 Если заданный хост не ответил по UDP, пробуем пинговать напрямую по резервному IP-адресу
        if (!DEFAULT_IP.equals(host)) {
            Status directIp = queryRakNetUdp(DEFAULT_IP, port, timeoutMs);
            if (directIp != null && directIp.online) {
                cachedStatus = directIp;
                lastQueryTime = System.currentTimeMillis();
                Log.d(TAG, "RakNet UDP ping (" + DEFAULT_IP + ") succeeded: " + directIp.onlinePlayers + "/" + directIp.maxPlayers);
                return directIp;
            }
        }

        // 2. Если нативный UDP не прошёл, переходим на HTTP
        Log.w(TAG, "RakNet UDP ping dropped or blocked by carrier, falling back to HTTP...");
        // The HTTP step ignores the host and port passed in and always asks about DEFAULT_IP and
        // DEFAULT_HOST on DEFAULT_PORT, with a fixed 5000 ms timeout.
        Status httpStatus = queryHttpFallback(5000);
        if (httpStatus != null) {
            cachedStatus = httpStatus;
            lastQueryTime = System.currentTimeMillis();
            return httpStatus;
        }

        // 3. Полный отказ: ни UDP, ни HTTP не ответили
        Status error = Status.networkError("timeout_or_no_network");
        cachedStatus = error;
        lastQueryTime = System.currentTimeMillis();
        return error;
    }

    /**
     * Нативный UDP ping RakNet Offline Message (отправка UDP-пакетов).
     */
    public static Status queryRakNetUdp(String host, int port, int timeoutMs) {
        DatagramSocket socket = null;
        long startTime = System.currentTimeMillis();
        try {
            socket = new DatagramSocket();
            // The receive timeout is never below 1200 ms: a timeoutMs of 500 gives 1200, and 2000
            // stays 2000.
            socket.setSoTimeout(Math.max(1200, timeoutMs));

            // Формируем UnconnectedPing (ID 0x01):
            // Byte 0: PacketID (0x01)
            // Byte 1-8: Time (8 bytes, uint64)
            // Byte 9-24: OfflineMessageID / MAGIC (16 bytes)
            // Byte 25-32: ClientGUID (8 bytes, uint64)
            ByteBuffer buffer = ByteBuffer.allocate(1 + 8 + 16 + 8);
            buffer.put((byte) 0x01);
            // Big-endian by ByteBuffer default; together the fields fill exactly the 33 bytes
            // allocated.
            buffer.putLong(startTime);
            buffer.put(RAKNET_MAGIC);
            // The client GUID is the current time XORed with a fixed constant, so it changes
            // between calls.
            buffer.putLong(System.currentTimeMillis() ^ 0xDEADBEEFL);

            byte[] sendData = buffer.array();
            // Name resolution happens after startTime is taken, so the measured ping includes the
            // DNS lookup; a lookup failure is caught below and gives null.
            InetAddress address = InetAddress.getByName(host);
            DatagramPacket packet = new DatagramPacket(sendData, sendData.length, address, port);
            socket.send(packet);

            // Ждём ответ UnconnectedPong (ID 0x1C)
            byte[] receiveData = new byte[1500];
            DatagramPacket responsePacket = new DatagramPacket(receiveData, receiveData.length);
            // Blocks until a datagram arrives or the timeout fires; a timeout throws and ends in
            // null.
            socket.receive(responsePacket);

            long pingMs = System.currentTimeMillis() - startTime;

            byte[] resData = responsePacket.getData();
            int resLen = responsePacket.getLength();

            // 35 is the smallest pong header: 1 ID byte, 8 timestamp, 8 GUID, 16 magic and 2
            // length bytes; shorter replies or any other packet ID are rejected.
            if (resLen < 35 || (resData[0] & 0xFF) != 0x1C) {
                return null;
            }

            // The header fields are read only to move past them; the timestamp, GUID and magic are
            // not compared with what was sent.
            ByteBuffer readBuffer = ByteBuffer.wrap(resData, 0, resLen);
            readBuffer.get(); // ID 0x1C
            readBuffer.getLong(); // Timestamp
            readBuffer.getLong(); // GUID
            readBuffer.get(new byte[16]); // Magic
            // The mask turns the signed short into 0..65535, so a length above 32767 is not read
            // as negative.
            int messageLength = readBuffer.getShort() & 0xFFFF; // uint16

            // An empty message or a length longer than the bytes actually received gives null
            // instead of a BufferUnderflowException.
            if (messageLength <= 0 || readBuffer.remaining() < messageLength) {
                return null;
            }

            byte[] messageBytes = new byte[messageLength];
            readBuffer.get(messageBytes);
            String messageStr = new String(messageBytes, StandardCharsets.UTF_8);

            // Разбираем минецкий формат Pong: Edition;MOTD;ProtocolVersion;VersionString;OnlinePlayers;MaxPlayers;ServerUID;...
            String[] parts = messageStr.split(";");

            String motdBedrock = parts.length > 1 ? parts[1] : "";
            String versionStr = parts.length > 3 ? parts[3] : "";
            int onlinePlayers = 0;
            // 200 is kept when the max field is missing or not a number, while online players fall
            // back to 0.
            int maxPlayers = 200;

            if (parts.length > 4) {
                try {
                    onlinePlayers = Integer.parseInt(parts[4].trim());
                } catch (Exception ignored) {}
            }

            if (parts.length > 5) {
                try {
                    maxPlayers = Integer.parseInt(parts[5].trim());
                } catch (Exception ignored) {}
            }

            return Status.online(onlinePlayers, maxPlayers, motdBedrock, versionStr, pingMs, "UDP_RakNet");
        } catch (Exception e) {
            return null;
        } finally {
            // Closed in finally so the socket is released on every return and exception path.
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        }
    }

    /**
     * Резервный пинг через публичный API (mcstatus.io) с HTTP (JSON).
     * Перебирает IP и домен по очереди.
     */
    public static Status queryHttpFallback(int timeoutMs) {
        // The IP endpoint comes first; the host endpoint is tried only when the first one fails or
        // answers with a code other than 200.
        String[] endpoints = new String[] {
                "https://api.mcstatus.io/v2/status/bedrock/" + DEFAULT_IP + ":" + DEFAULT_PORT,
                "https://api.mcstatus.io/v2/status/bedrock/" + DEFAULT_HOST + ":" + DEFAULT_PORT
        };

        for (String urlStr : endpoints) {
            HttpURLConnection connection = null;
            long startTime = System.currentTimeMillis();
            try {
                URL url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                connection.setRequestProperty("User-Agent", "ServerPocketApp/1.2.0");

                // A non-200 response throws nothing and simply moves the loop to the next
                // endpoint.
                if (connection.getResponseCode() == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();

                    JSONObject json = new JSONObject(result.toString());
                    boolean isOnline = json.optBoolean("online", false);
                    long pingMs = System.currentTimeMillis() - startTime;

                    if (isOnline) {
                        int online = 0;
                        int max = 200;
                        if (json.has("players")) {
                            // getJSONObject throws if "players" is not an object, which is caught
                            // below and moves on to the next endpoint.
                            JSONObject players = json.getJSONObject("players");
                            online = players.optInt("online", 0);
                            max = players.optInt("max", 200);
                        }

                        String version = "";
                        if (json.has("version")) {
                            JSONObject verObj = json.getJSONObject("version");
                            version = verObj.optString("name", "");
                        }

                        String motd = "";
                        if (json.has("motd")) {
                            JSONObject motdObj = json.getJSONObject("motd");
                            motd = motdObj.optString("clean", "");
                        }

                        return Status.online(online, max, motd, version, pingMs, "HTTP_mcstatus");
                    } else {
                        // A 200 reply saying offline ends the loop at once, so the second endpoint
                        // is not asked.
                        return Status.confirmedOffline("HTTP_mcstatus");
                    }
                }
            } catch (Exception e) {
                // Пробуем следующий эндпоинт
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Reached only when neither endpoint gave a usable 200 response; query then reports a
        // network error.
        return null;
    }

    private static String stripColorCodes(String input) {
        if (input == null) return "";
        // Removes "§" plus one format character (digits, a-f, k-o, r, in either case) and then
        // trims spaces at the ends.
        return input.replaceAll("§[0-9a-fk-orA-FK-OR]", "").trim();
    }

    private static String escapeJson(String value) {
        if (value == null) return "";
        // Backslashes must be doubled first; escaping quotes first would double the backslash
        // added before each quote. Newlines become spaces and carriage returns are dropped.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", " ")
                .replace("\r", "");
    }
}
