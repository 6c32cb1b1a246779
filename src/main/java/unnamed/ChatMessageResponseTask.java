/*
 * Completes a chat send once the server acknowledges it. The Message stored in
 * MilatroGlobals.milatroObjects under the requestId is taken out. On success its local database
 * row gets the server message id and sequence, and then the StatusListener is told. On failure the
 * listener gets the code and the server's text.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;

import org.json.JSONException;

public final class ChatMessageResponseTask implements Runnable {

    public final SignalingMessage message;
    public final MilatroClient client;

    public ChatMessageResponseTask(SignalingMessage message, MilatroClient client) {
        this.message = message;
        this.client = client;
    }

    @Override
    public final void run() {
        message.parse();

        try {
            int r = message.getInt("r");
            int requestId = message.getInt("requestId");
            StatusListener response = MilatroGlobals.statusListeners.get(requestId);
            // The entry is removed whatever r is, so the stored Message does not outlive its
            // response. The result is null when nothing was stored for this id.
            Message sent = (Message) MilatroGlobals.milatroObjects.remove(requestId);
            if (r == 0) {
                // The stored row takes its server id and sequence, so a history load finds it.
                if (sent != null) {
                    // The row is matched by the message's local id together with its client id. If
                    // the response has no seq, optLong stores 0.
                    UserRegistry.getInstance(client.context).database.execSQL("UPDATE messages SET msg_id = ?,seq = ? WHERE local_id = ? AND user_id = ?",
                            new Object[]{message.optString("msgId"), message.json.optLong("seq"), sent.getLocalId(), sent.getClientId()});
                }
                if (response != null) {
                    response.onSuccess();
                }
            } else {
                if (response != null) {
                    // If the server sends no message, the error text falls back to "Failed to send
                    // message".
                    response.onError(new MilatroError(r, message.optString("message", "Failed to send message")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
