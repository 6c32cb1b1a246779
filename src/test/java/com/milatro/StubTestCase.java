/*
 * Base for the tests above. Each test gets a fresh stub server, an application context from
 * Robolectric, and lists of the clients and servers it made so they can be shut down afterwards.
 * Listeners turn each callback into a short string such as connected:false or error:code:message;
 * the string is queued for await and kept in full in all. Both await helpers poll for up to ten
 * seconds and idle the main looper on each round, so callbacks posted to it run while the test
 * waits.
 */
package com.milatro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.StubServer;
import unnamed.ApiConfig;
import unnamed.ConnectionThread;
import unnamed.SessionPreferences;
import unnamed.UserRegistry;

/** Runs the library against an in-process stub server; listener events are kept as text. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTestCase {
    protected StubServer stub;
    protected Context context;
    /**
     * Every client made through client() or added by a test; stopAll closes their connections.
     */
    protected final List<MilatroClient> clients = new ArrayList<>();
    protected final List<StubServer> servers = new ArrayList<>();

    @Before
    public void startStub() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The library singletons and the shared SSL factory are static, so they are cleared to
        // keep one test's users, preferences and TLS setup out of the next test.
        UserRegistry.instance = null;
        SessionPreferences.instance = null;
        ConnectionThread.sslFactory = null;
        stub = server(new StubServer());
        // REST calls go to the stub unless a test overrides the URL, as the unreachable-port case
        // does.
        ApiConfig.getInstance().baseUrl = stub.restUrl();
    }

    @After
    public void stopAll() throws Exception {
        for (MilatroClient client : clients) {
            if (client.connection != null) {
                // Turning reconnecting off before closing stops the close from starting a
                // reconnect after the test ends.
                client.connection.handler.reconnecting = false;
                client.connection.closeStreams();
            }
        }
        for (StubServer server : servers) {
            server.stop();
        }
    }

    protected StubServer server(StubServer server) {
        servers.add(server);
        return server;
    }

    protected MilatroClient client(Events events, StubServer... at) {
        List<SocketAddress> addresses = new ArrayList<>();
        for (StubServer server : at.length == 0 ? new StubServer[]{stub} : at) {
            addresses.add(new SocketAddress("127.0.0.1", server.port(), "127.0.0.1"));
        }
        MilatroClient client = new MilatroClient(context, addresses);
        client.setConnectionListener(events);
        clients.add(client);
        return client;
    }

    /** A client of the stub, connected as userId. */
    protected MilatroClient connected(String userId, Events events) throws Exception {
        MilatroClient client = client(events);
        client.connect(stub.token(userId));
        events.await("connected:false");
        return client;
    }

    /** Waits, running the main looper, until condition holds. */
    protected static <T> T await(Callable<T> condition) throws Exception {
        // Ten seconds in all, checked every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // Any non-null result other than Boolean.FALSE ends the wait and is returned, so a
            // condition can hand back the object it found.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The first message the stub received with this service and key = value. */
    protected JSONObject received(unnamed.MessageType type, String key, Object value) throws Exception {
        return await(() -> {
            for (JSONObject message : stub.received) {
                // The value is compared as text against optString, so numbers and booleans match
                // by their string form.
                if (message.optInt("service") == type.value && String.valueOf(value).equals(message.optString(key))) {
                    return message;
                }
            }
            // null keeps await polling.
            return null;
        });
    }

    /** A request's listener that keeps what it hears. */
    protected static class Status extends com.milatro.listener.StatusListener {
        public final Events heard = new Events();

        public void onSuccess() {
            heard.add("success");
        }

        public void onError(MilatroError error) {
            heard.add("error:" + error.getCode() + ":" + error.getMessage());
        }

        public void onProgress(int percent) {
            heard.add("progress:" + percent);
        }
    }

    /** A callback that keeps the result it gets. */
    protected static class Result<T> extends com.milatro.messaging.listeners.CallbackListener<T> {
        public volatile T result;
        public final Events heard = new Events();

        public void onSuccess(T result) {
            this.result = result;
            heard.add("success");
        }

        public void onError(MilatroError error) {
            heard.add("error:" + error.getCode() + ":" + error.getMessage());
        }
    }

    /** A connection listener that keeps what it hears. */
    protected static class Events implements MilatroConnectionListener {
        /**
         * events is consumed by await, while all keeps the whole history for assertions that do
         * not depend on order.
         */
        public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        public final List<String> all = new java.util.concurrent.CopyOnWriteArrayList<>();
        public volatile com.milatro.call.MilatroCall2 incoming;

        void add(String event) {
            all.add(event);
            // all is updated first, so when await takes an event from the queue, all already holds
            // it.
            events.add(event);
        }

        public void onConnectionConnected(MilatroClient client, boolean reconnecting) {
            add("connected:" + reconnecting);
        }

        public void onConnectionDisconnected(MilatroClient client, boolean reconnecting) {
            add("disconnected:" + reconnecting);
        }

        public void onConnectionError(MilatroClient client, MilatroError error) {
            add("error:" + error.getCode() + ":" + error.getMessage());
        }

        public void onRequestNewToken(MilatroClient client) {
            add("newToken");
        }

        public void onTopicMessage(String from, JSONObject message) {
            // Only the message field of the payload is shown, as null if it is absent.
            add("topic:" + from + ":" + message.optJSONObject("message"));
        }

        public void onIncomingCall2(com.milatro.call.MilatroCall2 call) {
            incoming = call;
            add("incoming:" + call.from);
        }

        /** Waits for the next event starting with prefix, skipping others; returns it. */
        public String await(String prefix) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                // Events taken while looking for prefix are dropped from the queue though they
                // stay in all, so a later await cannot see one skipped here.
                String event = events.poll(20, TimeUnit.MILLISECONDS);
                if (event != null && event.startsWith(prefix)) {
                    return event;
                }
            }
            // The failure lists every event heard, to show what came instead.
            throw new AssertionError("no " + prefix + " in " + all);
        }
    }
}
