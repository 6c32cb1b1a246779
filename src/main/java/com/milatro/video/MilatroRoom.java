package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.listener.StatusListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.MessageType;
import unnamed.MilatroGlobals;
import unnamed.SignalingMessage;

/**
 * A video room joined through MilatroVideo.connect. participants holds the other members by user
 * id. tracks holds the tracks this client publishes
 * by local id; remoteTracks every track with an SDP exchange in the room (others' by server id
 * until subscribed, then, like the published ones, by local id).
 */
public class MilatroRoom {

    public enum State { CONNECTING, CONNECTED, DISCONNECTED }

    public final MilatroClient client;
    public String id;
    public State state;
    public boolean record;
    public LocalParticipant localParticipant;
    public final Map<String, RemoteParticipant> participants = new ConcurrentHashMap<>();
    public MilatroRoomListener listener;
    public final Map<String, MilatroVideoTrack> remoteTracks = new ConcurrentHashMap<>();
    public final Map<String, MilatroVideoTrack> tracks = new ConcurrentHashMap<>();

    public MilatroRoom(MilatroClient client) {
        this.client = client;
    }

    public void setListener(MilatroRoomListener listener) {
        this.listener = listener;
    }

    public RemoteParticipant getParticipant(String userId) {
        return participants.get(userId);
    }

    /** The tracks this client publishes here. */
    public List<MilatroVideoTrack> getLocalTracks() {
        return new ArrayList<>(tracks.values());
    }

    /** The other members' tracks. */
    public List<MilatroVideoTrack> getRemoteTracks() {
        List<MilatroVideoTrack> result = new ArrayList<>();
        for (MilatroVideoTrack track : remoteTracks.values()) {
            if (!track.isLocal()) {
                result.add(track);
            }
        }
        return result;
    }

    private SignalingMessage request(MessageType type, StatusListener listener) {
        SignalingMessage message = new SignalingMessage(type);
        message.put("requestId", MilatroGlobals.register(listener));
        message.put("roomId", id);
        return message;
    }

    private void send(SignalingMessage message) {
        if (client.messageQueue != null) {
            client.messageQueue.enqueue(message);
        }
    }

    /**
     * Publishes a local track: its offer goes out with the publish request, and the listener hears
     * the server's reply. The track is known by its local id, which it also proposes as its id.
     */
    public void publish(MilatroVideoTrack track, StatusListener listener) {
        track.requestId = MilatroGlobals.register(listener);
        track.client = client;
        track.roomId = id;
        track.id = track.localId;
        tracks.put(track.localId, track);
        remoteTracks.put(track.localId, track);
        track.connect();
    }

    public void unpublish(MilatroVideoTrack track, StatusListener listener) {
        SignalingMessage message = request(MessageType.VIDEO_ROOM_UNPUBLISH, listener);
        message.put("serverTrackId", track.getId());
        tracks.remove(track.localId);
        remoteTracks.remove(track.localId);
        track.release();
        send(message);
    }

    /** Asks to receive another member's track; TrackSubscribeResponseTask opens it. */
    public void subscribe(MilatroVideoTrack track, MilatroVideoTrack.Options options, StatusListener listener) {
        client.options = options;
        SignalingMessage message = request(MessageType.VIDEO_ROOM_SUBSCRIBE, listener);
        message.put("serverTrackId", track.getId());
        send(message);
    }

    public void unsubscribe(MilatroVideoTrack track, StatusListener listener) {
        SignalingMessage message = request(MessageType.VIDEO_ROOM_UNSUBSCRIBE, listener);
        message.put("serverTrackId", track.getId());
        remoteTracks.remove(track.localId);
        track.release();
        send(message);
    }

    /** Leaves the room; with releaseTracks its tracks are released too. */
    public void leave(boolean releaseTracks, StatusListener listener) {
        send(request(MessageType.VIDEO_ROOM_LEAVE, listener));
        state = State.DISCONNECTED;
        if (id != null) {
            client.roomsById.remove(id);
        }
        if (releaseTracks) {
            for (MilatroVideoTrack track : remoteTracks.values()) {
                track.release();
            }
            remoteTracks.clear();
        }
    }
}
