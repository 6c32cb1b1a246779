package unnamed;

import com.milatro.MilatroClient;

public final class PushRegisterCommand extends EventHandler
{
    @Override
    public final void handle(MilatroClient client, SignalingMessage message)
    {
        // Work is handed to client.executor as a PushRegisterTask instead of being done inline here.
        client.executor.execute(new PushRegisterTask(message, client));
    }
}
