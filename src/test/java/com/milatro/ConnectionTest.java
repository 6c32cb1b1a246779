package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.milatro.video.MilatroVideo;

import org.json.JSONObject;
import org.junit.Test;

import unnamed.ClientRequests;
import unnamed.MessageType;
import unnamed.UserRegistry;

/** Jobs A1-A9: the connection. */
public class ConnectionTest extends StubTestCase {

    @Test
    public void connectAuthenticatesAndSendsWhatWasQueuedBefore() throws Exception {
        Events events = new Events();
        stub.holdAuth = true;
        MilatroClient client = client(events);
        client.connect(stub.token("alice"));
        received(MessageType.AUTHEN, "accesstoken", client.k);
        ClientRequests.sendHold(client, 42, "call-1", true);
        Thread.sleep(300);
        assertFalse(stub.received.toString().contains("call-1"));

        stub.releaseAuth();
        assertEquals("connected:false", events.await("connected"));
        assertTrue(client.isConnected());
        assertEquals("alice", client.getUserId());
        assertEquals(7, client.getProjectId());
        assertEquals("127.0.0.1", client.w);
        assertEquals("turn:127.0.0.1:3478", MilatroVideo.pendingRequests.get(0).urls);
        assertEquals("alice", UserRegistry.getInstance(context).findUser("alice").getName());
        assertTrue(received(MessageType.HOLD, "callId", "call-1").getBoolean("hold"));
    }
}
