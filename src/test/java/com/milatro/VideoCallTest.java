/*
 * Drives MilatroCall2 video calls between two connected clients, alice and bob, against the stub
 * server, and checks both the listener events each side hears and the server's call and room
 * records. The call helper starts alice's outgoing call and waits until it is CALLING and its
 * local stream is published; incoming then picks up bob's matching call object from his client.
 * CallEvents turns each listener callback into a short string such as "state:ENDED:USER_BUSY",
 * which the tests await by prefix. Several tests skip makeCall and plant a call straight into
 * callsByCallId, so a single server message can be fed to it on its own.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroScreenCapture;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.VideoDimensions;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import stub.StubServer;
import unnamed.MessageType;
import unnamed.MilatroGlobals;

/** Calls carried by video rooms. */
public class VideoCallTest extends StubTestCase {

    /** A call listener that keeps what it hears. */
    static class CallEvents extends Events implements MilatroCall2.MilatroCallListener {
        /**
         * Volatile so that a track stored by whichever thread delivers onVideoTrackAdded is seen
         * by the test thread that reads it afterwards.
         */
        public volatile MilatroVideoTrack added;

        /**
         * Only the state and the reason are kept and the SIP code and reason are dropped, so tests
         * match strings like "state:ENDED:USER_BUSY".
         */
        public void onSignalingStateChange(MilatroCall2 call, MilatroCall2.SignalingState state, String reason, int sipCode, String sipReason) {
            add("state:" + state + ":" + reason);
        }

        public void onError(MilatroCall2 call, int code, String description) {
            add("error:" + code + ":" + description);
        }

        public void onLocalStream(MilatroCall2 call) {
            add("localStream");
        }

        public void onVideoTrackAdded(MilatroVideoTrack track) {
            added = track;
            // A screen-capture track is logged as "screen" instead of a user id, so a test can
            // tell alice's own shared screen from bob's camera track.
            add("trackAdded:" + (track.isScreenCapture() ? "screen" : track.getUserId()));
        }

        public void onVideoTrackRemoved(MilatroVideoTrack track) {
            add("trackRemoved");
        }

        public void onTrackMediaStateChange(String userId, MilatroVideoTrack.MediaType mediaType, boolean enabled) {
            add("media:" + userId + ":" + mediaType + ":" + enabled);
        }
    }

    private MilatroClient alice;
    private MilatroClient bob;
    private final Events bobEvents = new Events();

    @Before
    public void connectBoth() throws Exception {
        // Both permissions are granted before either client connects; callJoinsItsRoomAndPublishes
        // later denies the camera to reach the refused path.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        alice = connected("alice", new Events());
        bob = connected("bob", bobEvents);
    }

    /** Alice's video call to bob, started and published. */
    private MilatroCall2 call(CallEvents events) throws Exception {
        MilatroCall2 call = new MilatroCall2(alice, "alice", "bob");
        // videoCall must be set before makeCall. The two awaits follow the order the call goes
        // through: CALLING first, then localStream once the local track is out.
        call.videoCall = true;
        call.makeCall(events);
        events.await("state:CALLING");
        assertEquals(MilatroCall2.SignalingState.CALLING, call.getState());
        events.await("localStream");
        return call;
    }

    /** Bob's side of the same call, as his client received it. */
    private MilatroCall2 incoming(MilatroCall2 call) throws Exception {
        bobEvents.await("incoming:alice");
        // Checks that bob's incoming call has the same id and is the very object his client
        // registered, so later answer, hangup and reject act on the tracked call.
        assertEquals(call.callId, bobEvents.incoming.callId);
        assertSame(bobEvents.incoming, bob.callsByCallId.get(call.callId));
        return bobEvents.incoming;
    }

    @Test
    public void callJoinsItsRoomAndPublishes() throws Exception {
        MilatroCall2 call = call(new CallEvents());
        assertSame(call, alice.callsByCallId.get(call.callId));
        // The stub names the call's room "call-room-1". Its first track key equals the local
        // track's id, which shows that the published track reached the room.
        assertEquals(call.localTrack.localId, stub.rooms.rooms.get("call-room-1").tracks.keySet().iterator().next());
        assertTrue(call.statsTimer != null);

        CallEvents refused = new CallEvents();
        // "nobody" has no connected client, so makeCall ends with error code 5.
        new MilatroCall2(alice, "alice", "nobody").makeCall(refused);
        assertEquals("error:5:The callee is not online", refused.await("error"));

        // With the camera denied, the video call fails with code -1 and the permission message.
        shadowOf((Application) context).denyPermissions(Manifest.permission.CAMERA);
        CallEvents denied = new CallEvents();
        MilatroCall2 noCamera = new MilatroCall2(alice, "alice", "bob");
        noCamera.videoCall = true;
        noCamera.makeCall(denied);
        assertEquals("error:-1:Permission is not granted", denied.await("error"));
    }

    @Test
    public void hangupBeforeTheStartReplyEndsTheCallOnTheServer() throws Exception {
        CallEvents events = new CallEvents();
        MilatroCall2 call = new MilatroCall2(alice, "alice", "bob");
        // Hanging up before makeCall sets status 487 first. makeCall then still sends
        // VIDEO_ROOM_END_CALL for the id it gets, "call-1", the server's call list empties, and
        // the listener never hears CALLING.
        call.hangup(null);
        await(() -> call.getCallStatus() == 487);
        call.makeCall(events);
        received(MessageType.VIDEO_ROOM_END_CALL, "callId", "call-1");
        await(() -> stub.calls.calls.isEmpty());
        assertFalse(events.all.contains("state:CALLING:Calling"));
    }

    /** Bob answers: each end hears the other's track; bob's hangup ends alice's call, which is cleaned up. */
    @Test
    public void calleeAnswersAndHangsUp() throws Exception {
        CallEvents events = new CallEvents();
        MilatroCall2 call = call(events);
        MilatroCall2 incoming = incoming(call);
        CallEvents bobCall = new CallEvents();
        Status answered = new Status();
        incoming.answer(bobCall, answered);
        answered.heard.await("success");
        // The server records state 200 for the call once bob's answer succeeds.
        assertEquals(200, stub.calls.calls.get(call.callId).state);
        bobCall.await("trackAdded:alice");
        events.await("trackAdded:bob");
        Status status = new Status();
        incoming.hangup(status);
        status.heard.await("success");
        assertEquals("state:ENDED:USER_END_CALL", events.await("state:ENDED"));
        // Bob's hangup reaches alice as ENDED with USER_END_CALL. Her call then drops its room,
        // leaves callsByCallId and is removed from the room's members.
        await(() -> call.room == null && !alice.callsByCallId.containsKey(call.callId));
        await(() -> !stub.rooms.rooms.get("call-room-1").members.contains("alice"));
    }

    /** Server causes map to the library's; unknown ones pass; a busy call keeps its state. */
    @Test
    public void endCausesAreMapped() throws Exception {
        // Each pair is the endCallCause sent and the reason expected: "486 Busy Here" becomes
        // USER_BUSY, the spelling "UNKOWN" becomes UNKNOWN, an unlisted cause such as ODD_CAUSE
        // passes through unchanged, and a null cause becomes NORMAL.
        String[][] cases = {{"486 Busy Here", "USER_BUSY"}, {"UNKOWN", "UNKNOWN"}, {"ODD_CAUSE", "ODD_CAUSE"}, {null, "NORMAL"}};
        for (String[] c : cases) {
            CallEvents events = new CallEvents();
            MilatroCall2 call = new MilatroCall2(alice, "alice", "bob");
            // The call is planted with an id and a listener rather than made, so the
            // VIDEO_ROOM_CALL_ENDED message alone drives it.
            call.callId = "c-" + c[1];
            call.callListener = events;
            alice.callsByCallId.put(call.callId, call);
            stub.sendTo("alice", StubServer.message(MessageType.VIDEO_ROOM_CALL_ENDED, "callId", call.callId, "endCallCause", c[0]));
            assertEquals("state:ENDED:" + c[1], events.await("state"));
            // Every ended call is left with call status 487, whatever its cause.
            assertEquals(487, call.getCallStatus());
        }
        CallEvents events = new CallEvents();
        MilatroCall2 busy = new MilatroCall2(alice, "alice", "bob");
        busy.callId = "c-busy";
        busy.callListener = events;
        // A call already BUSY is released by the ended message, but it keeps BUSY and its listener
        // hears nothing.
        busy.signalingState = MilatroCall2.SignalingState.BUSY;
        alice.callsByCallId.put(busy.callId, busy);
        stub.sendTo("alice", StubServer.message(MessageType.VIDEO_ROOM_CALL_ENDED, "callId", "c-busy"));
        await(() -> busy.released);
        assertEquals(MilatroCall2.SignalingState.BUSY, busy.getState());
        assertTrue(events.all.isEmpty());
    }

    /** An incoming call not answered is refused with 486; an outgoing one ends on the server. */
    @Test
    public void hangupTakesItsTwoPaths() throws Exception {
        CallEvents aliceEvents = new CallEvents();
        MilatroCall2 call = call(aliceEvents);
        MilatroCall2 incoming = incoming(call);
        Status refused = new Status();
        // Bob hangs up without answering: his call is removed from his map and alice hears
        // USER_BUSY.
        incoming.hangup(refused);
        refused.heard.await("success");
        await(() -> !bob.callsByCallId.containsKey(call.callId));
        assertEquals("state:ENDED:USER_BUSY", aliceEvents.await("state"));

        MilatroCall2 second = call(new CallEvents());
        Status hungUp = new Status();
        // Alice hanging up her own outgoing call takes the other path: the call becomes ENDED and
        // the server drops its record.
        second.hangup(hungUp);
        hungUp.heard.await("success");
        assertEquals(MilatroCall2.SignalingState.ENDED, second.getState());
        assertFalse(stub.calls.calls.containsKey(second.callId));
    }

    @Test
    public void rejectEndsAndCleansUp() throws Exception {
        CallEvents aliceEvents = new CallEvents();
        MilatroCall2 call = call(aliceEvents);
        MilatroCall2 incoming = incoming(call);
        Status status = new Status();
        // Seen from alice, reject looks like an unanswered hangup, since she hears USER_BUSY; the
        // test also waits for bob's call to be released.
        incoming.reject(status);
        status.heard.await("success");
        await(() -> incoming.released);
        assertEquals("state:ENDED:USER_BUSY", aliceEvents.await("state"));
    }

    @Test
    public void holdFlipsOnEachSuccess() throws Exception {
        MilatroCall2 call = call(new CallEvents());
        Status hold = new Status();
        // hold flips toggleState on each success, so the same method holds on the first call and
        // resumes on the second; in between, the server marks the call held.
        call.hold(hold);
        hold.heard.await("success");
        assertTrue(call.toggleState);
        assertTrue(stub.calls.calls.get(call.callId).held);
        Status resume = new Status();
        call.hold(resume);
        resume.heard.await("success");
        assertFalse(call.toggleState);

        Status ringing = new Status();
        // sendCallState is called directly, so the test draws a request id and registers the
        // Status under it in statusListeners for the reply to find. State 180 then shows on the
        // server's call.
        int id = MilatroGlobals.nextRequestId();
        MilatroGlobals.statusListeners.put(id, ringing);
        unnamed.ClientRequests.sendCallState(alice, id, call.callId, 180);
        ringing.heard.await("success");
        assertEquals(180, stub.calls.calls.get(call.callId).state);
    }

    @Test
    public void callInfoIsSent() throws Exception {
        MilatroCall2 call = call(new CallEvents());
        Status status = new Status();
        call.sendCallInfo(StubServer.object("note", "hi"), status);
        status.heard.await("success");
        assertEquals("hi", stub.calls.calls.get(call.callId).infos.get(0).getString("note"));
        MilatroCall2 unknown = new MilatroCall2(alice, "alice", "bob");
        Status refused = new Status();
        // A call that was never made has no call id, so the info request fails with code 2.
        unknown.sendCallInfo(new JSONObject(), refused);
        assertEquals("error:2:Failed to send call info.", refused.heard.await("error"));
    }

    @Test
    public void screenShareIsPublished() throws Exception {
        CallEvents events = new CallEvents();
        MilatroCall2 call = call(events);
        MilatroScreenCapture capture = new MilatroScreenCapture(context, new Intent(), VideoDimensions.WVGA_VIDEO_DIMENSIONS);
        Status status = new Status();
        call.startCapture(capture, status);
        status.heard.await("success");
        events.await("trackAdded:screen");
        assertSame(capture, MilatroGlobals.screenCaptures.get(call.screenTrack.localId));
        assertTrue(stub.rooms.rooms.get("call-room-1").tracks.get(call.screenTrack.localId).getBoolean("screen"));
        // With the listener cleared, a second startCapture with null dimensions must still
        // succeed, which covers the path with no listener.
        call.callListener = null;
        Status unheard = new Status();
        call.startCapture(new MilatroScreenCapture(context, new Intent(), null), unheard);
        unheard.heard.await("success");
    }

    /** Bob's track in the call's room reaches the call once its media flows; its switches and removal follow. */
    @Test
    public void remoteTrackOfTheCallIsReceived() throws Exception {
        CallEvents events = new CallEvents();
        MilatroCall2 call = call(events);
        // Bob joins the call's room as a plain room member, with a token from the stub rather than
        // through a call, and then publishes a camera track there.
        MilatroRoom room = MilatroVideo.connect(bob, stub.rooms.roomToken("call-room-1"), new RoomTest.RoomEvents());
        await(() -> room.state == MilatroRoom.State.CONNECTED);
        MilatroVideoTrack published = MilatroVideo.createLocalVideoTrack(context, new MilatroVideoTrack.Options(), null);
        room.publish(published, null);
        events.await("trackAdded:bob");
        // The remote track that was added becomes the call's statsTrack.
        assertSame(events.added, call.statsTrack);
        // The periodic stats timer is cancelled so that only the task run by hand below touches
        // the stats fields.
        call.statsTimer.cancel();
        // Waits until the millisecond part of the clock is at most 500, so at least half a second
        // passes before System.currentTimeMillis() / 1000 moves on. For example, at 12.730 s it
        // sleeps to about 13.000 s and lastStatsTime becomes 13.
        while (System.currentTimeMillis() % 1000 > 500) {
            Thread.sleep(10);
        }
        call.lastStatsTime = System.currentTimeMillis() / 1000;
        // -1 marks the byte count as not yet read. The await below passes once the task has stored
        // a count, which the PeerConnection stub never gives below zero.
        call.lastBytesReceived = -1;
        new unnamed.CallStatsTimerTask(call).run();
        await(() -> call.lastBytesReceived >= 0);
        // Bob turns video off (1, false) for his published track, and alice hears it as a media
        // change for bob.
        unnamed.ClientRequests.enableDisableVideoRoomMedia(bob, MilatroGlobals.nextRequestId(), room.id, 1, false, published.getId());
        events.await("media:bob:VIDEO:false");
        room.unpublish(published, null);
        events.await("trackRemoved");

        // When the stub hands out bad room tokens, a new call fails with code -1 and then ends
        // with CALL_NOT_EXIST_IN_SERVER.
        stub.calls.badRoomTokens = true;
        CallEvents failed = new CallEvents();
        MilatroCall2 second = new MilatroCall2(alice, "alice", "bob");
        second.makeCall(failed);
        assertEquals("error:-1:The call is not existence", failed.await("error"));
        assertEquals("state:ENDED:CALL_NOT_EXIST_IN_SERVER", failed.await("state:ENDED"));
    }

    /** Media lost while the connection is down; once it is back the call leaves its room, joins it again and republishes. */
    @Test
    public void callRejoinsItsRoomAfterMediaLoss() throws Exception {
        CallEvents events = new CallEvents();
        MilatroCall2 call = call(events);
        call.startCapture(new MilatroScreenCapture(context, new Intent(), null), new Status());
        events.await("trackAdded:screen");
        MilatroRoom first = call.room;
        MilatroVideoTrack firstScreen = call.screenTrack;
        // holdAuth keeps the dropped clients from authenticating again, so mediaLost can be
        // observed while the connection is down; releaseAuth lets them back in.
        stub.holdAuth = true;
        stub.dropClients();
        await(() -> call.mediaLost);
        stub.releaseAuth();
        // After the reconnect, the call republishes its local track and its screen share, with a
        // new room object and a new screen track.
        events.await("localStream");
        events.await("trackAdded:screen");
        assertNotSame(first, call.room);
        assertNotSame(firstScreen, call.screenTrack);
        // The room again holds exactly two tracks, local and screen, and the screen track is not
        // flagged as video.
        assertEquals(2, stub.rooms.rooms.get("call-room-1").tracks.size());
        assertFalse(stub.rooms.rooms.get("call-room-1").tracks.get(call.screenTrack.localId).getBoolean("video"));

        // A second drop repeats the cycle, which shows that rejoining works more than once.
        MilatroRoom second = call.room;
        stub.holdAuth = true;
        stub.dropClients();
        await(() -> call.mediaLost);
        stub.releaseAuth();
        events.await("localStream");
        assertNotSame(second, call.room);
    }

    @Test
    public void localTrackIsPublishedAgain() throws Exception {
        CallEvents events = new CallEvents();
        MilatroCall2 call = call(events);
        // Publishing the local track again on a live call raises localStream a second time.
        call.publishLocalTrack();
        events.await("localStream");
    }
}
