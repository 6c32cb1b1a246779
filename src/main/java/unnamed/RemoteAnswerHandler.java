/*
 * Hands each remote SDP answer, with its client, to the client's executor as a RemoteAnswerTask.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class RemoteAnswerHandler extends EventHandler {
    @Override
    public final void handle(MilatroClient client, SignalingMessage message) {
        client.executor.execute(new RemoteAnswerTask(message, client));
    }
}
