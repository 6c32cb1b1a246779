/*
 * Connects one MilatroClient, sends a text to the "welcome" conversation and prints that
 * conversation as loaded back, as an app would. Each listener callback only adds its outcome (a
 * string, a list or a MilatroError) to the results queue. next() takes the outcomes one at a time
 * in the order of the calls, so each step waits for the one before. Without a milatro.server
 * property it starts a StubServer, creates the conversation with alice in it, and points the REST
 * base URL and the token at the stub.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.StubServer;
import unnamed.ApiConfig;

/**
 * What an app does: connect as a user, send a chat message and load the conversation back. With
 * -Dmilatro.server=host:port, -Dmilatro.api.baseUrl and -Dmilatro.token it talks to a server
 * started by hand; otherwise it starts a stub server of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
    /**
     * Callbacks may arrive on other threads, so a blocking queue hands their results to the test
     * thread.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String server = System.getProperty("milatro.server");
        String token = System.getProperty("milatro.token");
        if (server == null) {
            StubServer stub = new StubServer();
            stub.chat.createConversation("welcome", "alice");
            server = "127.0.0.1:" + stub.port();
            // ApiConfig is a shared instance, so the stub's REST URL set here holds for everything
            // in the process that reads it.
            ApiConfig.getInstance().baseUrl = stub.restUrl();
            token = stub.token("alice");
        }
        // server must read "host:port". A value without a colon makes the index 1 below throw
        // ArrayIndexOutOfBoundsException. The host is passed to SocketAddress twice.
        String host = server.split(":")[0];
        MilatroClient client = new MilatroClient(context,
                Collections.singletonList(new SocketAddress(host, Integer.parseInt(server.split(":")[1]), host)));
        client.setConnectionListener(new MilatroConnectionListener() {
            public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
                results.add("connected as " + client.getUserId());
            }

            public void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
            }

            public void onConnectionError(MilatroClient client, MilatroError error) {
                results.add(error);
            }

            public void onRequestNewToken(MilatroClient client) {
            }

            public void onTopicMessage(String from, JSONObject message) {
            }

            public void onIncomingCall2(MilatroCall2 call) {
            }
        });
        client.connect(token);
        // The first result is the "connected as ..." string, or a connection error, which next()
        // turns into a failure.
        System.out.println(next());

        client.sendMessage(new Message("welcome", Message.Type.TEXT, "Hello from the example"), new StatusListener() {
            public void onSuccess() {
                results.add("message sent");
            }

            public void onError(MilatroError error) {
                results.add(error);
            }
        });
        System.out.println(next());

        client.loadMessages("welcome", 0, 0, 20, "ASC", new CallbackListener<List<Message>>() {
            public void onSuccess(List<Message> messages) {
                results.add(messages);
            }

            public void onError(MilatroError error) {
                results.add(error);
            }
        });
        // The cast is unchecked. It holds because the only result added after the send step is the
        // loaded list.
        for (Message message : (List<Message>) next()) {
            System.out.println("#" + message.getSequence() + " " + message.getText() + " (" + message.getState() + ")");
        }
    }

    /** The next result, running the main looper meanwhile; an error ends the example. */
    private Object next() throws Exception {
        // Up to 500 rounds of a 20 ms poll, so roughly ten seconds without a result fails the
        // example.
        for (int i = 0; i < 500; i++) {
            // Robolectric runs the main looper only when it is idled, so callbacks posted to it
            // run here between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Object result = results.poll(20, TimeUnit.MILLISECONDS);
            if (result instanceof MilatroError) {
                throw new AssertionError(result.toString());
            }
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("no answer from the server");
    }
}
