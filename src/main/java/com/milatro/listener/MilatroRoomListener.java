/*
 * Receives a room's events: its own connection state and errors, members joining and leaving,
 * tracks added or removed, and messages from members.
 */
package com.milatro.listener;

import com.milatro.exception.MilatroError;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import org.json.JSONObject;

public interface MilatroRoomListener {
    void onConnected(MilatroRoom room);

    void onDisconnected(MilatroRoom room);

    void onError(MilatroRoom room, MilatroError error);

    void onParticipantConnected(MilatroRoom room, RemoteParticipant participant);

    void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant);

    void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack track);

    void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track);

    void onMessage(MilatroRoom room, JSONObject message, RemoteParticipant sender);

    /**
     * Unlike the other callbacks it gets no room; the participant and track say where the notice
     * comes from, and mediaType says whether it concerns audio or video.
     */
    void onVideoTrackNotification(RemoteParticipant participant, MilatroVideoTrack track, MilatroVideoTrack.MediaType mediaType);
}
