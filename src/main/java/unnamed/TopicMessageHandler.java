/*
 * Hands each topic message, with its client, to the client's executor as a TopicMessageTask.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class TopicMessageHandler extends EventHandler {
    @Override
    public final void handle(MilatroClient client, SignalingMessage message) {
        client.executor.execute(new TopicMessageTask(message, client));
    }
}
