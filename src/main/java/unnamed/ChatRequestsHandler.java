/*
 * Turns a chat-requests reply into ChatRequest objects and passes them to the waiting callback, or
 * passes a MilatroError when r is not 0. The work runs on client.executor, so handle returns at
 * once to the thread reading frames.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the reply listing the chat requests waiting for this agent and hands them to the callback
 * registered under requestId.
 */
public final class ChatRequestsHandler extends EventHandler {

    @Override
    public final void handle(final MilatroClient client, final SignalingMessage message) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int r = message.getInt("r");
                    // With no callback under requestId the reply is dropped, error replies
                    // included, and nothing is built.
                    CallbackListener callback = client.callbacks.get(message.getInt("requestId"));
                    if (callback == null) {
                        return;
                    }
                    if (r != 0) {
                        callback.onError(new MilatroError(r, message.optString("message", "Failed to load chat requests")));
                        return;
                    }
                    JSONArray array = message.optJSONArray("requests");
                    List<ChatRequest> requests = new ArrayList<>();
                    // A missing requests array gives an empty list, and onSuccess still fires.
                    // Only convId is copied into each ChatRequest.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        ChatRequest request = new ChatRequest();
                        request.convId = array.getJSONObject(i).getString("convId");
                        requests.add(request);
                    }
                    callback.onSuccess(requests);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
