/*
 * Marks a stored conversation as ended when the server signals it, saves it, and then tells the
 * live-chat listener which user ended it. The conversation is looked up for the signed-in user,
 * and only a known, not-yet-ended conversation changes. A repeated signal therefore updates
 * storage and notifies the listener only once. A JSONException from reading the fields is printed
 * and ends the task without changes.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.LiveChatEventListener;

import org.json.JSONException;

public final class ConversationEndedTask implements Runnable {

    public final SignalingMessage signaling;
    public final MilatroClient client;

    public ConversationEndedTask(SignalingMessage signaling, MilatroClient milatroClient) {
        this.signaling = signaling;
        client = milatroClient;
    }

    @Override
    public final void run() {
        signaling.parse();
        try {
            String conversationId = signaling.getString("convId");
            String endedBy = signaling.getString("endedby");
            UserRegistry registry = UserRegistry.getInstance(client.context);
            Conversation conversation = registry.getConversation(conversationId, client.getUserId());
            // Skipping already ended conversations keeps a second signal from re-saving the row or
            // firing the listener again.
            if (conversation != null && !conversation.isEnded()) {
                conversation.ended = true;
                registry.updateConversation(conversation);
                User user = registry.findUser(endedBy);
                LiveChatEventListener liveChatEventListener = client.liveChatEventListener;
                if (liveChatEventListener != null) {
                    liveChatEventListener.onConversationEnded(conversation, user);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
