package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

/**
 * Generic reply handler. Code 0 calls onSuccess, and any other code calls onError on the listener
 * for the requestId.
 */
public final class StatusResponseTask implements Runnable {
    public final SignalingMessage message;

    public StatusResponseTask(SignalingMessage message) {
        this.message = message;
    }

    @Override
    public final void run() {
        message.parse();

        try {
            int code = this.message.getInt("r");
            int requestId = this.message.getInt("requestId");
            StatusListener statusListener = MilatroGlobals.statusListeners.get(requestId);
            if (code == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else if (statusListener != null) {
                // getString throws when "message" is absent, so such an error reply reaches no
                // callback.
                MilatroError err = new MilatroError(code, this.message.getString("message"));
                statusListener.onError(err);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
