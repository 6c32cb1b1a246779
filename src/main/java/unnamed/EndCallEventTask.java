/*
 * Ends a call when an end-call signaling message arrives, running on the client's executor. run()
 * parses the message and looks the call up in client.callsByCallId by its "callId". When a call is
 * found, it is marked ENDED, the server's end cause is translated, the call listener is notified,
 * any attached room is left and the call is cleaned up. A message whose callId matches no call is
 * dropped with no effect.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;

public final class EndCallEventTask implements Runnable
{
    /**
     * Fields are read only after run() has called parse() on this message.
     */
    public final SignalingMessage message;
    public final MilatroClient client;
    
    public EndCallEventTask(final SignalingMessage message, final MilatroClient client) {
        this.message = message;
        this.client = client;
    }
    
    @Override
    public final void run() {
        this.message.parse();
        try {
            // A message with no "callId" key throws JSONException, which the catch below only
            // prints, so no call is touched.
            final MilatroCall2 milatroCall2 = this.client.callsByCallId.get(this.message.getString("callId"));
            if (milatroCall2 != null) {
                // A call already in BUSY keeps its state and gets no state callback. Its room
                // leave and cleanUp() below still run.
                if (milatroCall2.getState() != MilatroCall2.SignalingState.BUSY) {
                    final MilatroCall2.SignalingState state = MilatroCall2.SignalingState.ENDED;
                    // signalingState and endCode are both set before the listener is notified.
                    milatroCall2.signalingState = state;
                    // The end code is always 487, whatever endCallCause the server sent.
                    milatroCall2.endCode = 487;
                    final MilatroCall2.MilatroCallListener callListener = milatroCall2.callListener;
                    // A message with no "endCallCause" is handled as "NORMAL".
                    String cause = this.message.optString("endCallCause", "NORMAL");
                    // Map the server's end cause to the SDK's end cause value; unknown causes pass through unchanged
                    switch (cause) {
                        case "NORMAL":
                            cause = MilatroCall2.EndCallCause.NORMAL.getValue();
                            break;
                        case "NOT_ENOUGH_MONEY":
                            cause = MilatroCall2.EndCallCause.NOT_ENOUGH_MONEY.getValue();
                            break;
                        case "MAX_CONNECT_TIME":
                            cause = MilatroCall2.EndCallCause.MAX_CONNECT_TIME.getValue();
                            break;
                        case "TIMEOUT_CLOSE_CONNECTION":
                            cause = MilatroCall2.EndCallCause.TIMEOUT_CLOSE_CONNECTION.getValue();
                            break;
                        // Server strings that start with a status number are mapped as well; for
                        // example "486 Busy Here" becomes USER_BUSY's value.
                        case "486 Busy Here":
                            cause = MilatroCall2.EndCallCause.USER_BUSY.getValue();
                            break;
                        case "USER_END_CALL":
                            cause = MilatroCall2.EndCallCause.USER_END_CALL.getValue();
                            break;
                        case "487 Request Terminated":
                            cause = MilatroCall2.EndCallCause.USER_CANCEL.getValue();
                            break;
                        case "TIMEOUT_WAIT_SDP_TO_MAKECALL":
                            cause = MilatroCall2.EndCallCause.TIMEOUT_WAIT_SDP_TO_MAKE_CALL.getValue();
                            break;
                        case "CAN_NOT_MAKE_CALL":
                            cause = MilatroCall2.EndCallCause.CAN_NOT_MAKE_CALL.getValue();
                            break;
                        case "480 Temporarily Unavailable":
                            cause = MilatroCall2.EndCallCause.USER_TEMPORARILY_UNAVAILABLE.getValue();
                            break;
                        case "TIMEOUT_MAKECALL":
                            cause = MilatroCall2.EndCallCause.TIMEOUT_MAKE_CALL.getValue();
                            break;
                        case "TIMEOUT_ANSWER":
                            cause = MilatroCall2.EndCallCause.TIMEOUT_ANSWER.getValue();
                            break;
                        case "DTMF_END":
                            cause = MilatroCall2.EndCallCause.DTMF_END.getValue();
                            break;
                        case "VOICE_MAIL_END":
                            cause = MilatroCall2.EndCallCause.VOICE_MAIL_END.getValue();
                            break;
                        case "USER_MAKE_ANOTHER_CALL":
                            cause = MilatroCall2.EndCallCause.USER_MAKE_ANOTHER_CALL.getValue();
                            break;
                        case "REST_API_STOP":
                            cause = MilatroCall2.EndCallCause.REST_API_STOP.getValue();
                            break;
                        case "MILATRO_CLIENT_DISCONNECTED":
                            cause = MilatroCall2.EndCallCause.MILATRO_CLIENT_DISCONNECTED.getValue();
                            break;
                        // Only the exact server string "UNKOWN" matches here; any other text
                        // reaches default and is passed on unchanged.
                        case "UNKOWN":
                            cause = MilatroCall2.EndCallCause.UNKNOWN.getValue();
                            break;
                        case "CALL_NOT_EXIST_IN_SERVER":
                            cause = MilatroCall2.EndCallCause.CALL_NOT_EXIST_IN_SERVER.getValue();
                            break;
                        // Example: a cause such as "SOME_NEW_CAUSE" reaches the listener as that
                        // same string.
                        default:
                            break;
                    }
                    if (callListener != null) {
                        // The listener receives ENDED, the translated cause, -1 and an empty
                        // string. With no listener the state still changes, but nobody is told.
                        callListener.onSignalingStateChange(milatroCall2, state, cause, -1, "");
                    }
                }
                final MilatroRoom room = milatroCall2.room;
                if (room != null) {
                    // The room is left with a listener whose onSuccess does nothing, so no one
                    // hears the result of leaving.
                    room.leave(true, new NoOpStatusListener());
                }
                // cleanUp() runs for every call that is found, BUSY or not, and only after any
                // listener has been told the call ended.
                milatroCall2.cleanUp();
            }
        }
        catch (JSONException ex) {
            // JSON errors are only printed; no listener is told about them.
            ex.printStackTrace();
        }
    }
}
