package unnamed;

import com.milatro.video.MilatroVideoTrack;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Follows one SDP step of a track's peer connection. For the track's own offer (offer true) it
 * sets the offer as local description and then sends it: a local track's with its publish
 * request, another member's as the subscription's offer.
 */
public final class TrackSdpObserver implements SdpObserver {
    public final MilatroVideoTrack track;
    public final boolean offer;
    private SessionDescription created;

    public TrackSdpObserver(MilatroVideoTrack track, boolean offer) {
        this.track = track;
        this.offer = offer;
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        created = sdp;
        if (track.peerConnection != null) {
            track.peerConnection.setLocalDescription(this, sdp);
        }
    }

    @Override
    public void onSetSuccess() {
        if (!offer || created == null) {
            return;
        }
        SignalingMessage request = new SignalingMessage(track.local ? MessageType.VIDEO_ROOM_PUBLISH : MessageType.VIDEO_ROOM_SDP_OFFER);
        request.put("roomId", track.roomId);
        request.put("localTrackId", track.localId);
        request.put("sdp", created.description);
        if (track.local) {
            request.put("requestId", track.requestId);
            request.put("serverId", track.getId());
            request.put("audio", track.hasAudio);
            request.put("video", track.hasVideo);
            request.put("screen", track.isScreen);
        } else {
            request.put("serverPcId", track.serverPcId);
        }
        if (track.client.messageQueue != null) {
            track.client.messageQueue.enqueue(request);
        }
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }
}
