/*
 * Passes a topic message to the client's connection listener, together with the userId found in
 * its nested "message" object.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class TopicMessageTask implements Runnable {

    public final SignalingMessage message;
    public final MilatroClient client;

    public TopicMessageTask(SignalingMessage message, MilatroClient client) {
        this.message = message;
        this.client = client;
    }

    @Override
    public final void run() {
        message.parse();

        MilatroConnectionListener connectionListener = client.connectionListener;
        // With no listener, the message is parsed and then dropped.
        if (connectionListener != null) {
            JSONObject payload = message.json;
            try {
                // userId defaults to an empty string. A payload without a "message" object throws,
                // is logged, and the listener is not called.
                connectionListener.onTopicMessage(payload.getJSONObject("message").optString("userId", ""), payload);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
