/*
 * Serves three services for MilatroCall on client.executor. The start reply finds its pending call
 * by requestId in MilatroCall.starting. Answers and candidates find their call by callId in
 * client.peerCallsByCallId. An unknown request or call is dropped.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;
import org.webrtc.IceCandidate;

/**
 * Carries a MilatroCall's exchange with the server: the reply to its start, the far end's answer
 * and the far end's candidates.
 */
public final class PeerCallHandler extends EventHandler {

    @Override
    public final void handle(final MilatroClient client, final SignalingMessage message) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (message.type == MessageType.CALL_START.value) {
                        // The pending call is removed before r is read. If r is missing, the
                        // request is used up and the call gets no notice.
                        MilatroCall call = MilatroCall.starting.remove(message.getInt("requestId"));
                        int r = message.getInt("r");
                        if (call == null) {
                            return;
                        }
                        if (r == 0) {
                            call.start(message.getString("callId"), message.getString("peerId"));
                        } else {
                            // On failure the state is set before the listener is told. The
                            // server's message, or a default text, becomes the reason, and r
                            // becomes the code.
                            call.signalingState = MilatroCall.SignalingState.ENDED;
                            if (call.callListener != null) {
                                call.callListener.onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, message.optString("message", "Failed to make the call"), r, "");
                            }
                        }
                        return;
                    }
                    MilatroCall call = client.peerCallsByCallId.get(message.getString("callId"));
                    if (call == null) {
                        return;
                    }
                    if (message.type == MessageType.CALL_SDP.value) {
                        call.onRemoteAnswer(message.getString("sdp"));
                    } else {
                        // Any other service sent here is CALL_CANDIDATE. sdpMid and sdpMLineIndex
                        // are optional, with the index falling back to 0, but candidate is
                        // required.
                        call.onRemoteCandidate(new IceCandidate(message.optString("sdpMid"), message.json.optInt("sdpMLineIndex"), message.getString("candidate")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
