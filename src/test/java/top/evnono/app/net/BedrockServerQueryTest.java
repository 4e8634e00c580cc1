/*
 * Tests the Bedrock status query against the RakNet responder and the https status API served by
 * FakeServers. A UDP pong is parsed into a Status, and a second call within the cache window
 * returns the same object. Short or foreign replies count as no answer. With no UDP answer, the
 * query falls back to api.mcstatus.io, where a 404 means a network error and "online": false means
 * confirmed offline.
 */
package top.evnono.app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import top.evnono.app.FakeServers;

@RunWith(RobolectricTestRunner.class)
public class BedrockServerQueryTest {

    @Before
    public void setUp() throws Exception {
        FakeServers.reset();
    }

    @Test
    public void queryReadsThePongAndCachesIt() throws Exception {
        assertEquals("127.0.0.1", BedrockServerQuery.DEFAULT_IP);
        FakeServers.pingReply = FakeServers.pong("§aEVNONO §lSurvival", "1.21.50", 37, 250);
        BedrockServerQuery.Status status = BedrockServerQuery.query();
        assertTrue(status.online);
        assertEquals(37, status.onlinePlayers);
        assertEquals(250, status.maxPlayers);
        assertEquals("1.21.50", status.version);
        // Formatting codes are removed: "§aEVNONO §lSurvival" drops §a and §l and becomes "EVNONO
        // Survival".
        assertEquals("EVNONO Survival", status.cleanMotd);
        assertEquals("UDP_RakNet", status.source);

        // Within the 2.5 s window the cached status answers, with the responder silent.
        FakeServers.pingReply = null;
        // The responder is now silent, so getting the same instance back proves the cached status
        // was used and nothing was sent.
        assertSame(status, BedrockServerQuery.getLastOrQuery("mcserver.example", 19132, 2000));
    }

    @Test
    public void shortOrForeignRepliesAreNotOnline() throws Exception {
        byte[] pong = FakeServers.pong("EVNONO", "1.21.50", 5, 20);
        // 34 bytes is one byte short of the 35-byte header that pong builds in front of the
        // message, so the reply is rejected.
        FakeServers.pingReply = Arrays.copyOf(pong, 34);
        assertNull(BedrockServerQuery.queryRakNetUdp("127.0.0.1", 19132, 500));
        // The full length is kept but the packet id is changed from 0x1C, so the reply must also
        // be rejected.
        pong[0] = 0x1D;
        FakeServers.pingReply = pong;
        assertNull(BedrockServerQuery.queryRakNetUdp("127.0.0.1", 19132, 500));
    }

    @Test
    public void noAnswerAnywhereIsANetworkError() {
        FakeServers.pingReply = null;
        // UDP gets no reply and the API answers 404, so the result is offline but not confirmed
        // offline.
        BedrockServerQuery.Status status = BedrockServerQuery.query();
        assertFalse(status.online);
        assertFalse(status.isConfirmedOffline);
        assertTrue(FakeServers.REQUESTS.contains("https://api.mcstatus.io/v2/status/bedrock/127.0.0.1:19132"));
    }

    @Test
    public void httpFallbackReadsTheStatusApi() {
        FakeServers.pingReply = null;
        FakeServers.serve("https://api.mcstatus.io/v2/status/bedrock/127.0.0.1:19132",
                "{\"online\":true,\"players\":{\"online\":12,\"max\":100},\"version\":{\"name\":\"1.21\"},\"motd\":{\"clean\":\"Hi\"}}");
        BedrockServerQuery.Status status = BedrockServerQuery.query();
        assertTrue(status.online);
        assertEquals(12, status.onlinePlayers);
        assertEquals("HTTP_mcstatus", status.source);

        // Only an API body that says "online": false marks the server as confirmed offline.
        FakeServers.serve("https://api.mcstatus.io/v2/status/bedrock/127.0.0.1:19132", "{\"online\":false}");
        assertTrue(BedrockServerQuery.query().isConfirmedOffline);
    }

    @Test
    public void toJsonEscapesTheMotd() throws Exception {
        // In the JSON the newline becomes a space, while quotes and the backslash survive escaping
        // and parse back unchanged.
        String json = BedrockServerQuery.Status.online(3, 10, "say \"hi\" C:\\mc\nnext", "1.21", 15, "UDP_RakNet").toJson();
        JSONObject parsed = new JSONObject(json);
        assertEquals("say \"hi\" C:\\mc next", parsed.getString("motd"));
        assertEquals(3, parsed.getJSONObject("players").getInt("online"));
        assertTrue(parsed.getBoolean("online"));
    }
}
