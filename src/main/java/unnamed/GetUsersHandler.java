/*
 * Hands each user-list reply to the client's executor, which runs it as a GetUsersTask.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class GetUsersHandler extends EventHandler {

    @Override
    public final void handle(MilatroClient milatroClient, SignalingMessage signaling) {
        milatroClient.executor.execute(new GetUsersTask(signaling, milatroClient));
    }
}
