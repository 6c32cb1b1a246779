/*
 * Builds a callee-side MilatroCall2 from an incoming-call message off the reading thread. It
 * records the call in client.callsByCallId, so later events for that callId can find it, then
 * tells the listener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

import org.json.JSONException;

/**
 * A call to this user: the callee's MilatroCall2 is registered under its callId and handed to the
 * connection listener on client.executor.
 */
public final class IncomingCallHandler extends EventHandler {
    @Override
    public final void handle(final MilatroClient client, final SignalingMessage message) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // from, to, callId, roomToken and isVideoCall are all required. If one is
                    // missing, the handler stops before the call is registered or announced.
                    MilatroCall2 call = new MilatroCall2(client, message.getString("from"), message.getString("to"));
                    call.outgoing = false;
                    call.callId = message.getString("callId");
                    call.roomToken = message.getString("roomToken");
                    call.videoCall = message.getBoolean("isVideoCall");
                    // The call is registered before the listener runs, so an end event that
                    // arrives during the callback can already find it. A repeated callId replaces
                    // the older call.
                    client.callsByCallId.put(call.callId, call);
                    if (client.connectionListener != null) {
                        client.connectionListener.onIncomingCall2(call);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
