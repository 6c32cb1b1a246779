// Stand-in for the WebRTC media engine (org.webrtc, a native library no served jar runs on a JVM): it does no media.
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Offers are short SDP texts naming the local tracks. Once the local description is set it
 * reports one local candidate; once both are set, ICE CHECKING then CONNECTED and one remote
 * stream, on its own thread as the engine does. getStats reports inbound audio bytes that grow while connected.
 */
public class PeerConnection {

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);

        void onIceConnectionChange(IceConnectionState state);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState state);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel channel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    }

    private static final ExecutorService ENGINE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-stand-in");
        t.setDaemon(true);
        return t;
    });

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    public final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private long connectedAt;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    /**
     * Unlike WebRTC, this stub ignores the constraints, and its offer holds only one line per
     * local track rather than a full SDP.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = new StringBuilder("v=0\r\ns=offer\r\n");
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                sdp.append("m=audio ").append(track.id).append("\r\n");
            }
            for (VideoTrack track : stream.videoTracks) {
                sdp.append("m=video ").append(track.id).append("\r\n");
            }
        }
        SessionDescription description = new SessionDescription(SessionDescription.Type.OFFER, sdp.toString());
        ENGINE.execute(() -> sdpObserver.onCreateSuccess(description));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        localDescription = description;
        ENGINE.execute(() -> {
            sdpObserver.onSetSuccess();
            // One fixed loopback candidate is reported, where WebRTC gathers real ones and also
            // reports gathering and signaling changes, which this stub never does.
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
            connectWhenReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        remoteDescription = description;
        ENGINE.execute(() -> {
            sdpObserver.onSetSuccess();
            connectWhenReady();
        });
    }

    private void connectWhenReady() {
        // ICE reaches CONNECTED as soon as both descriptions are set, without any remote
        // candidate; addIceCandidate only stores them.
        if (localDescription == null || remoteDescription == null || iceState != IceConnectionState.NEW) {
            return;
        }
        iceState = IceConnectionState.CHECKING;
        observer.onIceConnectionChange(iceState);
        iceState = IceConnectionState.CONNECTED;
        connectedAt = System.currentTimeMillis();
        observer.onIceConnectionChange(iceState);
        observer.onAddStream(new MediaStream("remote-" + remoteDescription.description.hashCode()));
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteCandidates.add(candidate);
    }

    public IceConnectionState iceConnectionState() {
        return iceState;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        // bytesReceived is not measured: it is made up as eight per millisecond since connecting.
        long bytes = iceState == IceConnectionState.CONNECTED ? (System.currentTimeMillis() - connectedAt) * 8 : 0;
        Map<String, Object> members = new HashMap<>();
        members.put("bytesReceived", BigInteger.valueOf(bytes));
        Map<String, RTCStats> stats = new HashMap<>();
        stats.put("RTCInboundRTPAudioStream_1", new RTCStats(members));
        ENGINE.execute(() -> callback.onStatsDelivered(new RTCStatsReport(stats)));
    }

    public void close() {
        iceState = IceConnectionState.CLOSED;
    }

    public void dispose() {
        close();
    }
}
