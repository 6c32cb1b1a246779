/*
 * Runs on the client executor for a call-ended message. It looks up the peer call by callId, sets
 * it to ENDED with end code 487, tells its listener, then releases it.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;

/**
 * Marks a call ended when the server reports it, and notifies its listener before release(true) runs.
 */
public final class CallEndedTask implements Runnable {
    public final SignalingMessage message;
    public final MilatroClient client;

    public CallEndedTask(SignalingMessage message, MilatroClient client) {
        this.message = message;
        this.client = client;
    }

    @Override
    public final void run() {
        message.parse();

        try {
            String callId = message.getString("callId");
            // A callId with no entry in peerCallsByCallId gives null, and the message is then
            // ignored.
            MilatroCall call = client.peerCallsByCallId.get(callId);
            if (call != null) {
                call.signalingState = MilatroCall.SignalingState.ENDED;
                call.endCode = 487;

                MilatroCall.MilatroCallListener callListener = call.callListener;
                if (callListener != null) {
                    // Only app-to-phone calls get "Bye" as the last argument. Other calls get an
                    // empty string, with the same state, "Ended" and -1.
                    if (call.isAppToPhoneCall()) {
                        callListener.onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, "Ended", -1, "Bye");
                    } else {
                        callListener.onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, "Ended", -1, "");
                    }
                }
                call.release(true);
            }

        } catch (JSONException e) {
            // A JSONException from reading callId lands here before any call is touched.
            e.printStackTrace();
        }

    }
}
