/*
 * Hands each track subscription response, with its client, to the client's executor as a
 * TrackSubscribeResponseTask.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class TrackSubscribeResponseHandler extends EventHandler {
    @Override
    public final void handle(MilatroClient client, SignalingMessage message) {
        client.executor.execute(new TrackSubscribeResponseTask(message, client));
    }
}
