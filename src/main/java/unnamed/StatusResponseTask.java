/*
 * Reports plain success or failure to the StatusListener stored under the response's requestId. An
 * r of 0 means success; failures carry the server's code and message text.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class StatusResponseTask implements Runnable {
    public final SignalingMessage message;

    public StatusResponseTask(SignalingMessage message) {
        this.message = message;
    }

    @Override
    public final void run() {
        message.parse();

        try {
            // If the response lacks r or requestId, the exception is only logged and no callback
            // runs.
            int r = message.getInt("r");
            int requestId = message.getInt("requestId");
            StatusListener response = MilatroGlobals.statusListeners.get(requestId);
            if (r == 0) {
                if (response != null) {
                    response.onSuccess();
                }
            } else {
                if (response != null) {
                    // If the server sends no message, the text falls back to "Error".
                    response.onError(new MilatroError(r, message.optString("message", "Error")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
