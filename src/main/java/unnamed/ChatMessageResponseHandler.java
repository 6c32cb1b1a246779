/*
 * Hands each chat-message send response, with its client, to the client's executor as a
 * ChatMessageResponseTask.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class ChatMessageResponseHandler extends EventHandler {
    @Override
    public final void handle(MilatroClient client, SignalingMessage message) {
        client.executor.execute(new ChatMessageResponseTask(message, client));
    }
}
