package unnamed;

import com.milatro.MilatroClient;

public final class TrackAddedHandler extends EventHandler
{
    @Override
    public void handle( final MilatroClient client, final SignalingMessage message ) 
    {
        // Parsing and listener callbacks run on client.executor, not here.
        Runnable eventRun = new TrackAddedTask( message, client );
        client.executor.execute(eventRun);
    }
    
}
