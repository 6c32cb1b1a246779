/*
 * Runs peer audio calls between two clients connected to the stub server. The call helper starts
 * each call from the first client and returns only once ICE has gone through CHECKING to CONNECTED
 * and a remote stream has arrived. The tests then check how the call is registered and how ICE
 * candidates are routed. They also check what the listener hears when the server ends a call to a
 * user or to a phone number, and that a second hangup after the first is refused.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.milatro.call.MilatroCall;
import com.milatro.call.PeerSession;

import org.junit.Before;
import org.junit.Test;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/** Peer-to-peer audio calls. */
public class AudioCallTest extends StubTestCase {

    /** A call listener that keeps what it hears. */
    static class CallEvents extends Events implements MilatroCall.MilatroCallListener {
        /**
         * Each event becomes one string, and state entries join state, reason and SIP reason with
         * colons, so a test compares a whole outcome at once. An empty SIP reason leaves a
         * trailing colon.
         */
        public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String reason, int sipCode, String sipReason) {
            add("state:" + state + ":" + reason + ":" + sipReason);
        }

        public void onIceStateChange(MilatroCall call, PeerSession.PeerSessionListener.IceState state) {
            add("ice:" + state);
        }

        public void onAddStream(MilatroCall call, MediaStream stream) {
            add("stream");
        }
    }

    private MilatroClient alice;

    @Before
    public void connectBoth() throws Exception {
        // The microphone permission is granted before either client connects, ahead of any call.
        shadowOf((Application) context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        alice = connected("alice", new Events());
        // The second client is connected only so that the callee is online; a callee that never
        // connected is refused in the first test.
        connected("bob", new Events());
    }

    private MilatroCall call(String to, CallEvents events) throws Exception {
        MilatroCall call = new MilatroCall(alice, "alice", to);
        call.makeCall(events);
        events.await("ice:CHECKING");
        events.await("ice:CONNECTED");
        events.await("stream");
        return call;
    }

    /** The far end's early candidate waits for its answer; this end's goes to the server. */
    @Test
    public void callConnectsThroughItsPeerSession() throws Exception {
        MilatroCall call = call("bob", new CallEvents());
        assertSame(call, alice.peerCallsByCallId.get(call.getCallId()));
        assertTrue(call.peerSession.iceConnected);
        PeerConnection connection = call.peerSession.peerConnection;
        // Exactly one remote candidate has been applied, and the pending queue, keyed by the call
        // id followed by the callee's id, is empty: the candidate held back before the answer has
        // been released.
        assertEquals(1, connection.remoteCandidates.size());
        assertTrue(alice.pendingQueues.get(call.getCallId() + "bob").isEmpty());
        // This end's own candidates are checked on the stub rather than locally, since they are
        // sent to the server.
        await(() -> stub.calls.candidates.containsKey(call.getCallId()));

        CallEvents refused = new CallEvents();
        new MilatroCall(alice, "alice", "nobody").makeCall(refused);
        // Calling a user who never connected ends at once with the reason that the callee is not
        // online and an empty SIP reason.
        assertEquals("state:ENDED:The callee is not online:", refused.await("state"));
    }

    @Test
    public void serverEndingTheCallReleasesIt() throws Exception {
        CallEvents events = new CallEvents();
        MilatroCall call = call("bob", events);
        stub.calls.endPeerCall(call.getCallId());
        assertEquals("state:ENDED:Ended:", events.await("state"));
        // Once the server ends the call, the client drops the peer session and removes the call
        // from its map; both happen asynchronously, hence the wait.
        await(() -> call.peerSession == null && !alice.peerCallsByCallId.containsKey(call.getCallId()));
        assertEquals(487, call.endCode);

        // A callee given as a phone number ends with the SIP reason Bye, which the user-to-user
        // call above leaves empty.
        CallEvents phone = new CallEvents();
        MilatroCall toPhone = call("+84901234567", phone);
        stub.calls.endPeerCall(toPhone.getCallId());
        assertEquals("state:ENDED:Ended:Bye", phone.await("state"));
    }

    @Test
    public void hangupStopsTheCallOnTheServer() throws Exception {
        MilatroCall call = call("bob", new CallEvents());
        Status status = new Status();
        call.hangup(status);
        status.heard.await("success");
        assertFalse(stub.calls.calls.containsKey(call.getCallId()));
        assertNull(call.peerSession);
        Status again = new Status();
        // Hanging up again once the call is gone is answered with error 2 instead of being
        // accepted silently.
        call.hangup(again);
        assertEquals("error:2:Failed to end call", again.heard.await("error"));
    }
}
