/*
 * Hands each call-info response to the client's executor as a CallInfoResponseTask, so parsing and
 * callbacks run there rather than inside handle.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class CallInfoResponseHandler extends EventHandler {
    @Override
    public final void handle(MilatroClient client, SignalingMessage message) {
        client.executor.execute(new CallInfoResponseTask(message));
    }
}
