/*
 * One handler serves three room services. A departure removes the participant by userId. Track
 * removal and media changes first search every participant for the serverTrackId. Removal drops
 * the track from both room.remoteTracks and its owner's map, while a media change mutes the track
 * or switches its video by media type. The listener is optional and is told only after the room
 * has been updated.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

/**
 * Another member's change to a room of this client: a track removed, a member gone, or a track's
 * audio or video switched. The room is updated and its listener told, on client.executor. An
 * event for an unknown room or track is dropped.
 */
public final class RoomChangeHandler extends EventHandler {
    @Override
    public final void handle(final MilatroClient client, final SignalingMessage message) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                MilatroRoom room = client.roomsById.get(message.optString("roomId"));
                if (room == null) {
                    return;
                }
                MilatroRoomListener listener = room.listener;
                if (message.type == MessageType.VIDEO_ROOM_PARTICIPANT_DISCONNECTED.value) {
                    // A userId that is not in the room removes nothing, and no callback fires.
                    RemoteParticipant participant = room.participants.remove(message.optString("userId"));
                    if (participant != null && listener != null) {
                        listener.onParticipantDisconnected(room, participant);
                    }
                    return;
                }
                // Each member holds its tracks by server id, subscribed or not.
                String serverTrackId = message.optString("serverTrackId");
                MilatroVideoTrack track = null;
                RemoteParticipant participant = null;
                // The search does not stop at a match, so if two members held the same
                // serverTrackId, the last one iterated wins.
                for (RemoteParticipant member : room.participants.values()) {
                    MilatroVideoTrack found = member.tracks.get(serverTrackId);
                    if (found != null) {
                        participant = member;
                        track = found;
                    }
                }
                if (track == null) {
                    return;
                }
                if (message.type == MessageType.VIDEO_ROOM_TRACK_REMOVED.value) {
                    // Removing through values() deletes the entry holding this track, whatever its
                    // key.
                    room.remoteTracks.values().remove(track);
                    participant.tracks.remove(serverTrackId);
                    if (listener != null) {
                        listener.onVideoTrackRemoved(room, track);
                    }
                } else {
                    // A missing enable reads as false, so the track is muted or its video turned
                    // off.
                    boolean enable = message.json.optBoolean("enable");
                    // mediaType is an index into MediaType.values(). A missing field gives 0, the
                    // first constant, and an out-of-range number throws inside the executor task.
                    MilatroVideoTrack.MediaType mediaType = MilatroVideoTrack.MediaType.values()[message.json.optInt("mediaType")];
                    if (mediaType == MilatroVideoTrack.MediaType.AUDIO) {
                        // mute takes the opposite flag: enable true unmutes, and enable false
                        // mutes.
                        track.mute(!enable);
                    } else {
                        track.enableVideo(enable);
                    }
                    if (listener != null) {
                        listener.onVideoTrackNotification(participant, track, mediaType);
                    }
                }
            }
        });
    }
}
