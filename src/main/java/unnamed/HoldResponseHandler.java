/*
 * Hands each hold or unhold response to the client's executor as a HoldResponseTask.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class HoldResponseHandler extends EventHandler {
    @Override
    public final void handle(MilatroClient client, SignalingMessage message) {
        client.executor.execute(new HoldResponseTask(message));
    }
}
