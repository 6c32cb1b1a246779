package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class ChatMessageResponseTask implements Runnable {

    public final SignalingMessage message;

    public ChatMessageResponseTask(SignalingMessage message) {
        this.message = message;
    }

    @Override
    public final void run() {
        message.parse();

        try {
            int r = message.getInt("r");
            int requestId = message.getInt("requestId");
            // The listener stays registered after the callback. On failure, the server's message
            // is used, or "Failed to send message" when it is absent.
            StatusListener response = MilatroGlobals.statusListeners.get(requestId);
            if (r == 0) {
                if (response != null) {
                    response.onSuccess();
                }
            } else {
                if (response != null) {
                    response.onError(new MilatroError(r, message.optString("message", "Failed to send message")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
