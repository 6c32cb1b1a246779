/*
 * Tells the StatusListener stored under the requestId whether the hold or unhold worked. An r of 0
 * means success.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class HoldResponseTask implements Runnable {

    public final SignalingMessage message;

    public HoldResponseTask(SignalingMessage message) {
        this.message = message;
    }

    @Override
    public final void run() {
        message.parse();

        try {
            // If the response lacks r or requestId, the exception is only logged and no listener
            // is called.
            int r = message.getInt("r");
            int requestId = message.getInt("requestId");
            StatusListener response = MilatroGlobals.statusListeners.get(requestId);
            if (r == 0) {
                if (response != null) {
                    response.onSuccess();
                }
            } else if (response != null) {
                // Any non-zero r is reported with a fixed text, and the server's own message is
                // not read.
                response.onError(new MilatroError(r, "Failed to hold/unhold the call."));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
