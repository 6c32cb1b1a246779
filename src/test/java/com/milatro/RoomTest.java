/*
 * Exercises video rooms end to end against the stub server's room side. The tests cover joining,
 * learning of other participants and their tracks, publishing and subscribing over WebRTC peer
 * connections, muting, unpublishing, leaving and releasing. Each test connects one client per user
 * through the StubTestCase helpers. join waits for the room's connected event, and publish grants
 * camera and microphone permission first. RoomEvents records room callbacks as text, as Events
 * does for connection callbacks, so tests await them by prefix.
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

import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.WebRtcSetup;

import org.json.JSONObject;
import org.junit.Test;
import org.webrtc.PeerConnection;

import stub.RoomStub;

/** Video rooms. */
public class RoomTest extends StubTestCase {

    /** A room listener that keeps what it hears. */
    static class RoomEvents extends Events implements MilatroRoomListener {
        /**
         * The last track reported by onVideoTrackAdded; volatile so a value written on a callback
         * thread is seen by the test thread.
         */
        public volatile MilatroVideoTrack added;

        public void onConnected(MilatroRoom room) {
            add("connected:" + room.id);
        }

        /**
         * Records nothing, so no test can await a room disconnect.
         */
        public void onDisconnected(MilatroRoom room) {
        }

        public void onError(MilatroRoom room, MilatroError error) {
            add("error:" + error.getCode() + ":" + error.getMessage());
        }

        public void onParticipantConnected(MilatroRoom room, RemoteParticipant participant) {
            add("participant:" + participant.getId());
        }

        public void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant) {
            add("left:" + participant.getId());
        }

        public void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack track) {
            added = track;
            add("track:" + track.getUserId());
        }

        public void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track) {
            add("trackRemoved:" + track.getUserId());
        }

        public void onMessage(MilatroRoom room, JSONObject message, RemoteParticipant sender) {
        }

        /**
         * Formatted as media:participant:mediaType:audioEnabled, which unsubscribeLeaveAndRelease
         * matches after muting audio.
         */
        public void onVideoTrackNotification(RemoteParticipant participant, MilatroVideoTrack track, MilatroVideoTrack.MediaType mediaType) {
            add("media:" + participant.getId() + ":" + mediaType + ":" + track.audioEnabled());
        }
    }

    /**
     * Uses a room token from the stub for roomId, and returns only after the connected event for
     * that room.
     */
    private MilatroRoom join(MilatroClient client, String roomId, RoomEvents events) throws Exception {
        MilatroRoom room = MilatroVideo.connect(client, stub.rooms.roomToken(roomId), events);
        events.await("connected:" + roomId);
        return room;
    }

    private MilatroVideoTrack publish(MilatroRoom room) throws Exception {
        // Robolectric grants the permissions to the application for the rest of the test; without
        // them createLocalVideoTrack returns null, as publishedTrackIsAnsweredAndAnnounced shows.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MilatroVideoTrack track = MilatroVideo.createLocalVideoTrack(context, new MilatroVideoTrack.Options(), null);
        Status status = new Status();
        // Publishing counts as complete when the status listener hears success.
        room.publish(track, status);
        status.heard.await("success");
        return track;
    }

    @Test
    public void joinFillsTheRoom() throws Exception {
        MilatroClient bob = connected("bob", new Events());
        // Bob publishes before alice joins, so alice must learn of bob's track from the join
        // itself.
        publish(join(bob, "r1", new RoomEvents()));
        MilatroClient alice = connected("alice", new Events());
        MilatroRoom room = join(alice, "r1", new RoomEvents());
        assertEquals(MilatroRoom.State.CONNECTED, room.state);
        assertTrue(room.localParticipant.permissionPublish);
        assertSame(room, alice.roomsById.get("r1"));
        assertEquals(1, room.getParticipant("bob").tracks.size());
        assertEquals("bob", room.getRemoteTracks().get(0).getUserId());

        RoomEvents refused = new RoomEvents();
        // A string that is not a room token fails with code 3.
        MilatroVideo.connect(alice, "not-a-token", refused);
        assertEquals("error:3:Failed to connect the room", refused.await("error"));
    }

    @Test
    public void participantJoiningIsHeard() throws Exception {
        RoomEvents events = new RoomEvents();
        join(connected("alice", new Events()), "r1", events);
        // Alice joined first, so she hears bob as a new participant.
        join(connected("bob", new Events()), "r1", new RoomEvents());
        events.await("participant:bob");
    }

    /** The other member hears of the track; the publisher ignores its own. */
    @Test
    public void publishedTrackIsAnsweredAndAnnounced() throws Exception {
        MilatroClient alice = connected("alice", new Events());
        RoomEvents aliceEvents = new RoomEvents();
        MilatroRoom room = join(alice, "r1", aliceEvents);
        RoomEvents bobEvents = new RoomEvents();
        join(connected("bob", new Events()), "r1", bobEvents);

        // This is checked before publish because publish grants the permissions for the rest of
        // the test; without them the call returns null and reports code -1.
        Status denied = new Status();
        assertNull(MilatroVideo.createLocalVideoTrack(context, new MilatroVideoTrack.Options(), denied));
        assertEquals("error:-1:Permission is not granted", denied.heard.await("error"));

        MilatroVideoTrack track = publish(room);
        bobEvents.await("track:alice");
        await(() -> track.peerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED);
        // The pause lets any track event for alice's own track arrive before the check that she
        // heard none.
        Thread.sleep(200);
        assertFalse(aliceEvents.all.toString().contains("track:"));
        // The stub's only track key for the room is the publisher's localId.
        assertEquals(track.localId, stub.rooms.rooms.get("r1").tracks.keySet().iterator().next());
    }

    @Test
    public void subscribedTrackGetsTheRemoteAnswer() throws Exception {
        publish(join(connected("alice", new Events()), "r1", new RoomEvents()));
        MilatroClient bob = connected("bob", new Events());
        MilatroRoom room = join(bob, "r1", new RoomEvents());
        // Alice's published track, which bob knows of from the join.
        MilatroVideoTrack track = room.getRemoteTracks().get(0);
        Status status = new Status();
        room.subscribe(track, new MilatroVideoTrack.Options(), status);
        status.heard.await("success");
        await(() -> track.peerConnection != null && track.peerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED);
        // Subscribed remote tracks are looked up by localId.
        assertSame(track, room.remoteTracks.get(track.localId));
    }

    @Test
    public void unsubscribeLeaveAndRelease() throws Exception {
        RoomEvents aliceEvents = new RoomEvents();
        MilatroRoom aliceRoom = join(connected("alice", new Events()), "r1", aliceEvents);
        MilatroVideoTrack published = publish(aliceRoom);
        RoomEvents bobEvents = new RoomEvents();
        MilatroRoom room = join(connected("bob", new Events()), "r1", bobEvents);
        MilatroVideoTrack track = room.getRemoteTracks().get(0);
        Status subscribed = new Status();
        room.subscribe(track, new MilatroVideoTrack.Options(), subscribed);
        subscribed.heard.await("success");
        // The stub's view of r1, checked after each step.
        RoomStub.Room stubRoom = stub.rooms.rooms.get("r1");

        Status unsubscribed = new Status();
        room.unsubscribe(track, unsubscribed);
        unsubscribed.heard.await("success");
        assertTrue(stubRoom.subscriptions.isEmpty());
        Status again = new Status();
        // A second unsubscribe of the same track fails with code 2.
        room.unsubscribe(track, again);
        assertEquals("error:2:Not found in the room", again.heard.await("error"));

        Status muted = new Status();
        // The mute request goes through ClientRequests directly, and registering the Status under
        // a fresh request id is what lets the reply reach it.
        int id = unnamed.MilatroGlobals.nextRequestId();
        unnamed.MilatroGlobals.statusListeners.put(id, muted);
        // The media type is sent as the enum's ordinal, and false turns audio off for the
        // published track.
        unnamed.ClientRequests.enableDisableVideoRoomMedia(aliceRoom.client, id, "r1", MilatroVideoTrack.MediaType.AUDIO.ordinal(), false, published.getId());
        muted.heard.await("success");
        assertFalse(stubRoom.tracks.get(published.getId()).getBoolean("audio"));
        // Bob is told of the change, with audio now off.
        assertEquals("media:alice:AUDIO:false", bobEvents.await("media"));

        Status unpublished = new Status();
        aliceRoom.unpublish(published, unpublished);
        unpublished.heard.await("success");
        assertTrue(stubRoom.tracks.isEmpty());
        bobEvents.await("trackRemoved:alice");
        // Unpublishing removes the track both from bob's remote track list and from alice's
        // participant entry in bob's room.
        assertTrue(room.getRemoteTracks().isEmpty() && room.getParticipant("alice").tracks.isEmpty());
        Status left = new Status();
        // The stub drops bob from its members and alice hears him leave, after which he is no
        // longer among her participants.
        room.leave(false, left);
        left.heard.await("success");
        assertFalse(stubRoom.members.contains("bob"));
        aliceEvents.await("left:bob");
        assertNull(aliceRoom.getParticipant("bob"));
        // Release clears the room's own tracks and the shared WebRTC factory.
        MilatroVideo.release(aliceRoom);
        assertTrue(aliceRoom.tracks.isEmpty());
        assertNull(WebRtcSetup.factory);
    }
}
