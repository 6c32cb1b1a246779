/*
 * Applies a server's SDP answer to one remote video track. The room is found by roomId in
 * client.roomsById, and the track by localTrackId in that room's remoteTracks. That is the key
 * TrackSubscribeResponseTask re-stores subscribed tracks under. The track's peer connection then
 * gets the answer as its remote description through a TrackSdpObserver.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public final class RemoteAnswerTask implements Runnable {
    public final SignalingMessage message;
    public final MilatroClient client;

    public RemoteAnswerTask(SignalingMessage message, MilatroClient client) {
        this.message = message;
        this.client = client;
    }

    @Override
    public final void run() {
        message.parse();

        try {
            String trackId = message.getString("localTrackId");
            String strVideoRoomId = message.getString("roomId");
            // These reads keep no value, but a missing serverPeerConnectionId or sdp type still
            // throws, so the answer is logged and dropped.
            message.getString("serverPeerConnectionId");

            JSONObject sdp = (JSONObject) message.get("data");
            sdp.getString("type");
            String description = sdp.getString("sdp");

            // The type is always ANSWER, whatever the payload's type field says.
            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, description);
            MilatroRoom room = client.roomsById.get(strVideoRoomId);
            // An unknown room or track ends the task without applying the answer or reporting
            // anything.
            if (room == null) {
                return;
            }
            MilatroVideoTrack videoTrack = room.remoteTracks.get(trackId);
            if (videoTrack != null) {
                TrackSdpObserver sdpObserver = new TrackSdpObserver(videoTrack, false);
                videoTrack.peerConnection.setRemoteDescription(sdpObserver, sessionDescription);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
