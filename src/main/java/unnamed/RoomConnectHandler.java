/*
 * Hands each room-connect reply to a RoomConnectTask on the client's executor, along with the
 * client.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class RoomConnectHandler extends EventHandler {
    @Override
    public final void handle(MilatroClient milatroClient, SignalingMessage signalingMessage) {
        milatroClient.executor.execute(new RoomConnectTask(signalingMessage, milatroClient));
    }
}
