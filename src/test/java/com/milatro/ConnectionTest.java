/*
 * Drives MilatroClient against the stub server through a connection's life. It covers
 * authentication and the messages queued before it, how token errors map to codes, redirects,
 * reconnects and backoff across a server list, and TLS host checks. It also covers pings, topics,
 * uploads of stored stats, and how incoming bytes are split into frames. Each test builds clients
 * with the StubTestCase helpers, waits on listener events that Events records as text, then checks
 * what the stub received or what the client holds. Some tests change static state such as the REST
 * base URL, the default timeout and the SSL factory; the base class resets the URL and factory
 * before each test, and the timeout is restored in a finally block.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milatro.common.SocketAddress;
import com.milatro.video.MilatroVideo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import stub.StubServer;
import unnamed.ApiConfig;
import unnamed.ClientRequests;
import unnamed.ConnectionHandler;
import unnamed.ConnectionThread;
import unnamed.CustomHostnameVerifier;
import unnamed.MessageQueueThread;
import unnamed.MessageType;
import unnamed.MilatroGlobals;
import unnamed.SessionPreferences;
import unnamed.SignalingMessage;
import unnamed.UserRegistry;

/** The connection. */
public class ConnectionTest extends StubTestCase {

    @Test
    public void connectAuthenticatesAndSendsWhatWasQueuedBefore() throws Exception {
        Events events = new Events();
        // With holdAuth set, the stub is expected to hold back its AUTHEN answer until
        // releaseAuth, so the hold below is issued while the client is not yet authenticated.
        stub.holdAuth = true;
        MilatroClient client = client(events);
        client.connect(stub.token("alice"));
        // This is sent before authentication; the rest of the test checks that it waits in the
        // client and goes out only after the AUTHEN answer.
        ClientRequests.sendHold(client, 42, "call-1", true);
        received(MessageType.AUTHEN, "accesstoken", client.token);
        // The pause gives an early send time to reach the stub before the check that call-1 is
        // absent.
        Thread.sleep(300);
        assertFalse(stub.received.toString().contains("call-1"));

        stub.releaseAuth();
        // false means a first connection, not a reconnect.
        assertEquals("connected:false", events.await("connected"));
        assertTrue(client.isConnected());
        assertEquals("alice", client.getUserId());
        assertEquals(7, client.getProjectId());
        assertEquals("127.0.0.1", client.clientIp);
        assertEquals("turn:127.0.0.1:3478", MilatroVideo.receivedIceServers.get(0).urls);
        assertEquals("alice", UserRegistry.getInstance(context).findUser("alice").getName());
        assertTrue(received(MessageType.HOLD, "callId", "call-1").getBoolean("hold"));

        stub.sendTo("alice", StubServer.message(MessageType.AUTHEN, "r", 0, "userId", "alice", "connectionId", 2,
                "chatAgent", false, "clientIp", "192.0.2.1, 198.51.100.2"));
        await(() -> "198.51.100.2".equals(client.clientIp));
    }

    /** With the REST API unreachable the client connects anyway, and AUTHEN judges the token. */
    @Test
    public void authenticationErrorsAreMappedAndNotRetried() throws Exception {
        // Port 1 on loopback is taken as unreachable, so the REST token check cannot answer and
        // every case below is judged at the socket AUTHEN step.
        ApiConfig.getInstance().baseUrl = "http://127.0.0.1:1";
        String valid = stub.token("alice");
        // The header and payload of a valid token, reused below with a replaced signature part.
        String[] parts = valid.split("\\.");
        // Each row pairs a token with the prefix of the error it must produce, written as
        // code:message; the codes run from 1 to 7 and then 10.
        String[][] cases = {
                {"", "error:1:Access token is missing."},
                {"%.%.%", "error:2:Access token can not be decoded."},
                {"abc", "error:3:Access token format is invalid."},
                {stub.sign(StubServer.object("alg", "HS512", "kid", stub.keyId), StubServer.object("userId", "a", "exp", 2e9)), "error:4:HS256"},
                {stub.sign(StubServer.object("alg", "HS256", "kid", "SK.other"), StubServer.object("userId", "a", "exp", 2e9)), "error:5:API key"},
                {stub.token("alice", 1000), "error:6:Access token is expired or invalid."},
                {stub.sign(StubServer.object("alg", "HS256", "kid", stub.keyId), StubServer.object("exp", 2e9)), "error:7:Access token payload"},
                {parts[0] + "." + parts[1] + ".AAAA", "error:10:Invalid signature."},
        };
        // A fresh client and Events for each case keep one case's events from satisfying the next
        // case's awaits.
        for (String[] c : cases) {
            Events events = new Events();
            client(events).connect(c[0]);
            assertTrue(c[1], events.await("error").startsWith(c[1]));
            // After each error the client must report a disconnect that is not a reconnect.
            await(() -> events.all.contains("disconnected:false"));
            // Only the expired-token case must also make the client ask the listener for a new
            // token.
            if (c[1].startsWith("error:6")) {
                assertTrue(events.all.contains("newToken"));
            }
        }
        // The pause lets any retry arrive; exactly one AUTHEN per case, eight in all, shows that
        // none was resent.
        Thread.sleep(700);
        assertEquals(cases.length, count(MessageType.AUTHEN));
    }

    @Test
    public void refusedTokenCheckIsReportedWithItsCode() throws Exception {
        Events events = new Events();
        // Here the REST base URL still points at the stub, so the same token is refused by the
        // REST check instead: code 2 with the expiry message, a new-token request, and no AUTHEN
        // sent at all.
        client(events).connect(stub.token("alice", 1000));
        assertEquals("error:2:Access token is expired or invalid.", events.await("error"));
        assertTrue(events.all.contains("newToken"));
        assertEquals(0, count(MessageType.AUTHEN));
    }

    @Test
    public void redirectConnectsToTheNamedServer() throws Exception {
        // server() registers the second stub so that stopAll shuts it down too.
        StubServer second = server(new StubServer());
        // The first stub is told to redirect to the second stub's loopback port.
        stub.redirectTo = "127.0.0.1:" + second.port();
        Events events = new Events();
        MilatroClient client = client(events);
        client.connect(stub.token("alice"));
        events.await("connected:false");
        // The socket's remote port shows which server the client ended on, and the second stub
        // must hold exactly one session for alice.
        assertEquals(second.port(), client.connection.socket.getPort());
        assertEquals(1, second.sessionsOf("alice").size());
    }

    @Test
    public void droppedConnectionReconnects() throws Exception {
        Events events = new Events();
        MilatroClient client = connected("alice", events);
        // Dropping every client from the stub side must produce a reconnecting disconnect followed
        // by a reconnecting connect.
        stub.dropClients();
        events.await("disconnected:true");
        events.await("connected:true");
        assertTrue(client.isConnected());
    }

    /** Two failures on a server move on to the next one, after waits of 500, 1000 and 2000 ms. */
    @Test
    public void failingServerIsLeftForTheNextAfterBackoff() throws Exception {
        Events events = new Events();
        MilatroClient client = new MilatroClient(context, Arrays.asList(
                new SocketAddress("127.0.0.2", stub.port(), "127.0.0.2"), new SocketAddress("127.0.0.1", stub.port(), "127.0.0.1")));
        client.setConnectionListener(events);
        clients.add(client);
        long start = System.currentTimeMillis();
        client.connect(stub.token("alice"));
        events.await("connected:false");
        // The three waits before the switch add up to 500 + 1000 + 2000 = 3500 ms, the lower bound
        // asserted here.
        assertTrue(System.currentTimeMillis() - start >= 3500);
        // Index 1 is the second address in the list.
        assertEquals(1, client.serverIndex);
        assertEquals(3, Collections.frequency(events.all, "disconnected:true"));
    }

    @Test
    public void allServersFailingIsReportedOnce() throws Exception {
        Events events = new Events();
        // A list with one address, which is expected to fail.
        MilatroClient client = new MilatroClient(context, Collections.singletonList(new SocketAddress("127.0.0.2", stub.port(), "127.0.0.2")));
        client.setConnectionListener(events);
        clients.add(client);
        client.connect(stub.token("alice"));
        // Once the list is exhausted, code -100 is reported.
        assertEquals("error:-100:Failed to connect after retrying all servers", events.await("error"));
        for (int i = 0; i < 3; i++) {
            events.await("disconnected:true");
        }
        // However many attempts fail, the test requires exactly one error event.
        assertEquals(1, events.all.stream().filter(e -> e.startsWith("error")).count());
    }

    @Test
    public void tlsConnectsOnlyToTheNamedHost() throws Exception {
        // keytool from the running JDK builds a PKCS12 key pair for localhost with a matching DNS
        // alternative name, then exports its certificate as PEM for the clients to trust.
        File dir = Files.createTempDirectory("tls").toFile();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", dir + "/stub.p12", "-storepass", "secret123");
        run(keytool, "-exportcert", "-rfc", "-alias", "stub", "-keystore", dir + "/stub.p12", "-storepass", "secret123", "-file", dir + "/stub.pem");
        byte[] certificate = Files.readAllBytes(new File(dir, "stub.pem").toPath());
        // A stub server that serves TLS with that key store.
        StubServer secure = server(new StubServer(dir + "/stub.p12", "secret123"));

        Events refused = new Events();
        // This client trusts the certificate but names otherhost as the server, which the
        // certificate does not cover, so the connection must fail.
        MilatroClient other = new MilatroClient(context, Collections.singletonList(new SocketAddress("127.0.0.1", secure.port(), "otherhost")));
        other.setConnectionListener(refused);
        other.setSecure(new ByteArrayInputStream(certificate), false);
        clients.add(other);
        other.connect(secure.token("alice"));
        refused.await("disconnected:true");
        // The stub received nothing, so no message went out before the host check failed.
        assertTrue(secure.received.isEmpty());
        // Stops this client from retrying for the rest of the test.
        other.connection.handler.reconnecting = false;

        Events events = new Events();
        // Same address and certificate, but named localhost, which matches the alternative name,
        // so this client connects.
        MilatroClient client = new MilatroClient(context, Collections.singletonList(new SocketAddress("127.0.0.1", secure.port(), "localhost")));
        client.setConnectionListener(events);
        client.setSecure(new ByteArrayInputStream(certificate), false);
        clients.add(client);
        client.connect(secure.token("alice"));
        events.await("connected:false");

        // With the shared factory cleared, building a ConnectionThread with TLS on is expected to
        // install the custom verifier in the static hostVerifier.
        ConnectionThread.sslFactory = null;
        new ConnectionThread(new ConnectionHandler(client), "127.0.0.1", 1, true, "localhost", null, true);
        assertTrue(ConnectionThread.hostVerifier instanceof CustomHostnameVerifier);
        // A certificate with no alternative names is matched on its whole common name.
        run(keytool, "-genkeypair", "-alias", "cn", "-keyalg", "RSA", "-dname", "CN=localhost.evil", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", dir + "/cn.p12", "-storepass", "secret123");
        run(keytool, "-exportcert", "-alias", "cn", "-keystore", dir + "/cn.p12", "-storepass", "secret123", "-file", dir + "/cn.der");
        // The DER certificate is parsed with the standard X.509 factory.
        java.security.cert.Certificate cn = java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(new File(dir, "cn.der").toPath())));
        // The proxy session answers every method call with an array holding only that certificate,
        // so the verifier sees it without any handshake.
        javax.net.ssl.SSLSession session = (javax.net.ssl.SSLSession) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{javax.net.ssl.SSLSession.class}, (proxy, method, args) -> new java.security.cert.Certificate[]{cn});
        // Both checks follow from the whole-common-name rule: the full name localhost.evil
        // matches, while its prefix localhost does not.
        assertTrue(ConnectionThread.hostVerifier.verify("localhost.evil", session));
        assertFalse(ConnectionThread.hostVerifier.verify("localhost", session));
    }

    @Test
    public void pingIsAnswered() throws Exception {
        connected("alice", new Events());
        // The stub pings every 100 ms; a PING counted among the received messages means the client
        // answered.
        stub.pingEvery(100);
        await(() -> count(MessageType.PING) > 0);
    }

    @Test
    public void topicMessageReachesTheListener() throws Exception {
        Events events = new Events();
        connected("alice", events);
        // Events formats a topic as topic:from:message, so the expected text holds the JSON
        // published here.
        stub.publishTopic("alice", StubServer.object("userId", "bob", "text", "hi"));
        assertEquals("topic:bob:{\"userId\":\"bob\",\"text\":\"hi\"}", events.await("topic"));
    }

    @Test
    public void storedStatsAreUploadedInChunksOnConnect() throws Exception {
        JSONArray entries = new JSONArray();
        // 130 stored entries for a single call key.
        for (int i = 0; i < 130; i++) {
            entries.put(StubServer.object("t", i));
        }
        // The stored stats are a JSON array of objects, each mapping a call key to its entries.
        SessionPreferences.getInstance(context).putString("stats", new JSONArray().put(StubServer.object("call-1", entries)).toString());
        connected("alice", new Events());
        // The 130 entries are expected to arrive as three batches, each tagged with the call key.
        await(() -> stub.stats.size() == 3);
        int total = 0;
        for (JSONObject batch : stub.stats) {
            assertEquals("call-1", batch.getString("key"));
            total += batch.getJSONArray("stats").length();
        }
        // The total shows that nothing was lost or doubled across batches.
        assertEquals(130, total);
        assertEquals(60, stub.stats.get(1).getJSONArray("stats").getJSONObject(0).getInt("t") - 1);
    }

    /** After a reconnect whose AUTHEN gets no answer, the monitor closes that connection. */
    @Test
    public void monitorClosesAConnectionNeverAuthenticated() throws Exception {
        // defaultTimeout is static, so it is saved here and restored in finally to keep it from
        // leaking into later tests.
        int timeout = MilatroGlobals.defaultTimeout;
        try {
            Events events = new Events();
            connected("alice", events);
            // It is lowered only after the first connection, so only the reconnect's unanswered
            // AUTHEN is timed.
            MilatroGlobals.defaultTimeout = 300;
            stub.holdAuth = true;
            stub.dropClients();
            // The first disconnect comes from the drop; the second is the monitor closing the
            // reconnect whose AUTHEN stayed unanswered past the 300 ms timeout.
            events.await("disconnected:true");
            events.await("disconnected:true");
            // Once answers resume, the client must reconnect.
            stub.releaseAuth();
            events.await("connected:true");
        } finally {
            MilatroGlobals.defaultTimeout = timeout;
        }
    }

    @Test
    public void framesSplitAcrossReadsAreDispatchedWhole() {
        // Port 1 is never contacted, because the test feeds bytes straight into the handler's
        // onData.
        MilatroClient client = new MilatroClient(context, Collections.singletonList(new SocketAddress("127.0.0.1", 1, "127.0.0.1")));
        // Decoded frames land in this queue's pendingMessages, which the assertions count.
        client.messageQueue = new MessageQueueThread(client);
        ConnectionHandler handler = new ConnectionHandler(client);
        ByteBuffer frames = ByteBuffer.allocate(200);
        // Two identical PING frames, each made of the header, a four-byte body length, a two-byte
        // zero and the JSON body.
        for (int i = 0; i < 2; i++) {
            byte[] body = ("{\"service\":" + MessageType.PING.value + "}").getBytes(StandardCharsets.UTF_8);
            frames.put(SignalingMessage.HEADER).putInt(body.length).putShort((short) 0).put(body);
        }
        int total = frames.position();
        ByteBuffer buffer = ByteBuffer.allocate(200);
        // All but the last 5 bytes are supplied, so the first frame is whole and the second is cut
        // short.
        buffer.put(frames.array(), 0, total - 5).flip();
        handler.onData(null, buffer);
        // Only the complete frame is dispatched; the partial one must stay in the buffer.
        assertEquals(1, client.messageQueue.pendingMessages.size());
        // compact moves the leftover bytes to the front, the missing 5 bytes are appended, and
        // flip makes them readable again.
        buffer.compact().put(frames.array(), total - 5, 5).flip();
        handler.onData(null, buffer);
        assertEquals(2, client.messageQueue.pendingMessages.size());
        // Nothing remains, so the handler consumed both frames exactly.
        assertEquals(0, buffer.remaining());
    }

    /**
     * Counts the messages received by the stub whose service matches type; optInt yields 0 for a
     * message with no service.
     */
    private int count(MessageType type) {
        int n = 0;
        for (JSONObject message : stub.received) {
            n += message.optInt("service") == type.value ? 1 : 0;
        }
        return n;
    }

    private static void run(String... command) throws Exception {
        // stderr is merged into stdout, and the output is read in full before waitFor so the child
        // cannot stall on a full pipe; the output becomes the failure message if the exit code is
        // not 0.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
    }
}
