/*
 * Marks a pending chat request as timed out when a timeout signal names its conversation, then
 * notifies the live chat listener, if one is set, through onTimeoutAnswerChat.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.LiveChatEventListener;

import org.json.JSONException;

public final class ChatTimeoutHandler extends EventHandler {

    @Override
    public final void handle(MilatroClient client, SignalingMessage message) {
        message.parse();
        try {
            // getString throws JSONException when convId is absent, so the lookup and the listener
            // call are skipped and only a stack trace is printed.
            String convId = message.getString("convId");

            ChatRequest chatRequest = client.chatRequests.get(convId);
            // An unknown convId is ignored. The request is put back under the same key after timedOut is
            // set.
            if (chatRequest != null) {
                chatRequest.timedOut = true;
                client.chatRequests.put(convId, chatRequest);
                LiveChatEventListener chatListener = client.liveChatEventListener;
                if(chatListener != null) {
                    chatListener.onTimeoutAnswerChat(chatRequest);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
