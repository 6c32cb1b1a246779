package unnamed;

import com.milatro.MilatroClient;

public final class EndCallCommand extends EventHandler
{
    @Override
    public final void handle(MilatroClient client, SignalingMessage message)
    {
        // The message is handed to client.executor as an EndCallEventTask instead of being handled inline.
        client.executor.execute(new EndCallEventTask(message, client));
    }
}
