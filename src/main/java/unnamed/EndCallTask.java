/*
 * Settles an end-call request. It reads the result code r and the requestId, then reports success
 * or a MilatroError to the StatusListener registered under that requestId.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class EndCallTask implements Runnable {
    public final SignalingMessage message;
    public EndCallTask(SignalingMessage signalingMessage) {
        this.message = signalingMessage;
    }

    @Override
    public final void run() {
        message.parse();

        try {
            int responseCode = this.message.getInt("r");
            int requestId = this.message.getInt("requestId");
            // A requestId with no registered listener gives null, so the reply is read but
            // reported to no one.
            StatusListener statusListener = MilatroGlobals.statusListeners.get(requestId);
            if (responseCode == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                if (statusListener != null) {
                    // The error carries the server's code r and a fixed text.
                    statusListener.onError(new MilatroError(responseCode, "Failed to end call"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
