/*
 * Checks how MilatroClient registers and unregisters push tokens with the stub server, and what it
 * keeps in SessionPreferences around those calls. A registration is stored as a JSON record under
 * a package-specific key, and its status turns to registered once the stub confirms it. A failed
 * unregister is kept under push_unregister, and that key is removed once unregistering succeeds.
 * Requests made before connect are expected to go out after login.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.ConcurrentHashMap;

import stub.StubServer;
import unnamed.MessageType;
import unnamed.SessionPreferences;

/** Push tokens. */
public class PushTest extends StubTestCase {

    /**
     * The preference key for the registration record; it includes the package name.
     */
    private String registerKey() {
        return "push_register_" + context.getPackageName();
    }

    @Test
    public void tokenIsRegistered() throws Exception {
        MilatroClient alice = connected("alice", new Events());
        Status status = new Status();
        alice.registerPushToken("t1", status);
        status.heard.await("success");
        assertTrue(stub.pushTokens.get("alice").contains("t1"));
        await(() -> "registered".equals(new JSONObject(SessionPreferences.getInstance(context).getString(registerKey())).getString("status")));

        // An empty token must leave the stored t1 record in place and send nothing, so only one
        // register message reaches the stub.
        alice.registerPushToken("", new Status());
        // The pause gives any extra register message time to arrive before the count.
        Thread.sleep(300);
        assertTrue(SessionPreferences.getInstance(context).getString(registerKey()).contains("\"t1\""));
        assertEquals(1, stub.received.stream().filter(m -> m.optInt("service") == MessageType.PUSH_DEVICE_TOKEN_REGISTER.value).count());
    }

    @Test
    public void tokenNotYetRegisteredIsSentAtConnect() throws Exception {
        Events events = new Events();
        MilatroClient alice = client(events);
        // This is asked for before connect, so it can reach the stub only after login.
        alice.registerPushToken("t1", new Status());
        alice.connect(stub.token("alice"));
        events.await("connected:false");
        await(() -> stub.pushTokens.containsKey("alice"));
        await(() -> SessionPreferences.getInstance(context).getString(registerKey()).contains("\"registered\""));
    }

    @Test
    public void tokenIsUnregistered() throws Exception {
        MilatroClient alice = connected("alice", new Events());
        Status registered = new Status();
        alice.registerPushToken("t1", registered);
        registered.heard.await("success");

        Status unknown = new Status();
        alice.unregisterPushToken("t9", unknown);
        // An unknown token fails with code 2, and the failed request is kept as one pending entry.
        assertEquals("error:2:Fail to unregister push token. Device token does not exist.", unknown.heard.await("error"));
        assertEquals(1, new JSONArray(SessionPreferences.getInstance(context).getString("push_unregister")).length());

        Status status = new Status();
        alice.unregisterPushToken("t1", status);
        status.heard.await("success");
        assertFalse(stub.pushTokens.get("alice").contains("t1"));
        // After a successful unregister, the pending list is removed entirely rather than left
        // empty.
        assertNull(SessionPreferences.getInstance(context).getString("push_unregister"));
    }

    /** A stored pending unregister, and one asked for before the login, are sent once logged in. */
    @Test
    public void pendingUnregisterIsSentAtConnect() throws Exception {
        // The stub starts with t1 and t2 registered for alice; t1 is pending in storage and t2 is
        // asked for before connect.
        stub.pushTokens.computeIfAbsent("alice", k -> ConcurrentHashMap.newKeySet()).addAll(java.util.Arrays.asList("t1", "t2"));
        // The stored entry carries the user, project 7 and a user name built from the package,
        // project and user.
        JSONObject entry = StubServer.object("token", "t1", "user_id", "alice", "project_id", 7,
                "user_name", context.getPackageName() + ".7.alice");
        SessionPreferences.getInstance(context).putString("push_unregister", new JSONArray().put(entry).toString());
        Events events = new Events();
        MilatroClient alice = client(events);
        Status early = new Status();
        alice.unregisterPushToken("t2", early);
        alice.connect(stub.token("alice"));
        early.heard.await("success");
        // Both tokens gone and storage cleared show that the stored request and the early request
        // were each sent.
        await(() -> stub.pushTokens.get("alice").isEmpty());
        await(() -> SessionPreferences.getInstance(context).getString("push_unregister") == null);
    }
}
