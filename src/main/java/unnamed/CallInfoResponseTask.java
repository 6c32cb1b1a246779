/*
 * Reports how a call-info request turned out to the StatusListener stored under the response's
 * requestId. A result code r of 0 means success. Any other code becomes a MilatroError with that
 * code and a fixed text.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class CallInfoResponseTask implements Runnable {

    public final SignalingMessage message;

    public CallInfoResponseTask(SignalingMessage message) {
        this.message = message;
    }

    @Override
    public final void run() {
        message.parse();

        // If the response lacks r or requestId, the exception is only logged and no listener is
        // called.
        try {
            int r = message.getInt("r");
            int requestId = message.getInt("requestId");
            StatusListener response = MilatroGlobals.statusListeners.get(requestId);
            if (r == 0) {
                if (response != null) {
                    response.onSuccess();
                }
            } else {
                if (response != null) {
                    // On failure the server's own text is not read, so every error says the call
                    // info failed to send.
                    response.onError(new MilatroError(r, "Failed to send call info."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
