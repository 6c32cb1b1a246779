/*
 * Hands each message-history reply to the client's executor, which runs it as a
 * MessageHistoryTask.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class MessageHistoryHandler extends EventHandler {

    @Override
    public final void handle(MilatroClient milatroClient, SignalingMessage signaling) {
        milatroClient.executor.execute(new MessageHistoryTask(signaling, milatroClient));
    }
}
