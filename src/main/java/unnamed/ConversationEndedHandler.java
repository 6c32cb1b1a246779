/*
 * Hands each conversation-ended signal to the client's executor, which runs it as a
 * ConversationEndedTask.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class ConversationEndedHandler extends EventHandler {

    @Override
    public final void handle(MilatroClient milatroClient, SignalingMessage signaling) {
        milatroClient.executor.execute(new ConversationEndedTask(signaling, milatroClient));
    }
}
