/*
 * Turns a conversations reply into Conversation objects on client.executor. Each one is saved
 * through UserRegistry, then the list is ordered by ConversationRecentFirstComparator and passed
 * to the callback. ConnectionHandler registers this class for two services, and both replies take
 * the same path.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Takes a reply listing conversations: each is stored with its sequence marks, and the list goes,
 * newest first, to the callback registered under requestId.
 */
public final class ConversationsHandler extends EventHandler {

    @Override
    public final void handle(final MilatroClient client, final SignalingMessage message) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int r = message.getInt("r");
                    // Unlike ChatRequestsHandler, a missing callback does not stop the work.
                    // Conversations are still saved, and only the callback call is skipped.
                    CallbackListener callback = client.callbacks.get(message.getInt("requestId"));
                    if (r != 0) {
                        if (callback != null) {
                            callback.onError(new MilatroError(r, message.optString("message", "Failed to load conversations")));
                        }
                        return;
                    }
                    // A missing convs array gives an empty list, and onSuccess still fires.
                    JSONArray convs = message.optJSONArray("convs");
                    List<Conversation> conversations = new ArrayList<>();
                    UserRegistry registry = UserRegistry.getInstance(client.context);
                    for (int i = 0; convs != null && i < convs.length(); i++) {
                        JSONObject json = convs.getJSONObject(i);
                        Conversation conversation = new Conversation();
                        // convId is required. If it is missing, the exception ends the whole
                        // batch: conversations saved before it stay in the registry and no
                        // callback is called.
                        conversation.id = json.getString("convId");
                        // The owner is the current client user, not a value taken from the reply.
                        conversation.clientId = client.getUserId();
                        // Missing numeric fields become 0 through optLong, and a missing ended
                        // flag becomes false.
                        conversation.updateAt = json.optLong("updatedAt");
                        conversation.ended = json.optBoolean("ended");
                        conversation.deliveredSeq = json.optLong("deliveredSeq");
                        conversation.readSeq = json.optLong("readSeq");
                        conversation.readSeqOfOther = json.optLong("readSeqOfOther");
                        // Each conversation is saved in reply order, before the list is sorted.
                        registry.saveConversation(conversation);
                        conversations.add(conversation);
                    }
                    Collections.sort(conversations, new ConversationRecentFirstComparator());
                    if (callback != null) {
                        callback.onSuccess(conversations);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
