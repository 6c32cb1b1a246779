package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.List;

/**
 * Keeps the chat requests waiting for this agent in client.chatRequests, by conversation id.
 */
public final class ChatRequestsLoader extends CallbackListener<List<ChatRequest>> {
    public final MilatroClient client;

    public ChatRequestsLoader(MilatroClient client) {
        this.client = client;
    }

    @Override
    public void onSuccess(List<ChatRequest> requests) {
        for (ChatRequest request : requests) {
            client.chatRequests.put(request.convId, request);
        }
    }
}
