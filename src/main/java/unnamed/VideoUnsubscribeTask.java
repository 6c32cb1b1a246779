/*
 * Settles a video-unsubscribe request. It reads result code r and requestId, then reports success
 * or a MilatroError to the StatusListener registered under that requestId, if one is registered.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class VideoUnsubscribeTask implements Runnable {
    public final SignalingMessage message;
    public VideoUnsubscribeTask(SignalingMessage message) {
        this.message = message;
    }

    @Override
    public final void run() {
        this.message.parse();

        try {
            int code = this.message.getInt("r");
            int requestId = this.message.getInt("requestId");
            StatusListener statusListener = MilatroGlobals.statusListeners.get(requestId);
            if (code == 0) {
                if (statusListener != null) {
                    statusListener.onSuccess();
                }
            } else {
                if (statusListener != null) {
                    // The error text is the reply's message field when present, otherwise the
                    // fixed fallback; the code is r unchanged.
                    statusListener.onError(new MilatroError(code, this.message.optString("message", "Failed to unsubscribe the video track")));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
}
