/*
 * Finishes an outgoing call once the server answers its start request. The call is found in
 * client.callsByRequestId by the response's requestId. On success the call gets its server callId
 * and room token, starts video, is stored in callsByCallId and moves to CALLING. On failure the
 * StatusListener and the call's own listener both get the code. The request-id entry is then
 * removed.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideo;

import org.json.JSONException;

public final class CallStartResponseTask implements Runnable {

    public final SignalingMessage message;
    public final MilatroClient client;

    public CallStartResponseTask(SignalingMessage message, MilatroClient client) {
        this.message = message;
        this.client = client;
    }

    @Override
    public final void run() {
        message.parse();

        try {
            int r = message.getInt("r");
            int requestId = message.getInt("requestId");
            MilatroCall2 call = client.callsByRequestId.get(requestId);
            // If no call is pending for this request, the whole response is ignored, including its
            // StatusListener.
            if (call == null) {
                return;
            }
            StatusListener response = MilatroGlobals.statusListeners.get(requestId);
            MilatroCall2.MilatroCallListener listener = call.callListener;
            if (r == 0) {
                String callId = message.getString("callId");
                // If the call's status is already 487 when the server confirms, the new server
                // call is ended at once under a fresh request id, and none of the success steps
                // below run.
                if (call.getCallStatus() == 487) {
                    int requestId2;
                    // New ids are made by incrementing requestIdCounter under lock, so concurrent
                    // callers never share one.
                    synchronized (MilatroGlobals.lock) {
                        requestId2 = ++MilatroGlobals.requestIdCounter;
                    }
                    ClientRequests.sendVideoRoomEndCall(client, requestId2, callId);
                    return;
                }
                // The roomId value is not kept, but the read still throws when it is missing, so
                // such a response fails before the call is changed.
                message.getString("roomId");
                String videoRoomToken = message.getString("roomToken");
                // callId and roomToken are set on the call before startVideoCall receives it.
                call.callId = callId;
                call.roomToken = videoRoomToken;
                MilatroVideo.startVideoCall(client, call);
                client.callsByCallId.put(callId, call);
                if (response != null) {
                    response.onSuccess();
                }
                // The state field is set before the listener fires, so the listener also reads
                // CALLING from the call. The values -1 and an empty string fill the code and
                // reason arguments.
                call.signalingState = MilatroCall2.SignalingState.CALLING;
                if (listener != null) {
                    listener.onSignalingStateChange(call, MilatroCall2.SignalingState.CALLING, "Calling", -1, "");
                }
            } else {
                if (response != null) {
                    // Both callbacks get the server's message text, or an empty string when the
                    // server sent none.
                    response.onError(new MilatroError(r, message.optString("message", "")));
                }
                if (listener != null) {
                    listener.onError(call, r, message.optString("message", ""));
                }
            }
            // Runs after both the success path and the error path.
            client.callsByRequestId.remove(requestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
