/*
 * Orders conversations newest first by getUpdateAt(). Swapping the arguments to Long.compare
 * reverses the order, so an updateAt of 200 sorts before 100.
 */
package unnamed;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

public final class ConversationRecentFirstComparator implements Comparator {

    public ConversationRecentFirstComparator() {
    }

    @Override
    public int compare(Object conv1, Object conv2) {
        Conversation conversation1 = (Conversation) conv1;
        Conversation conversation2 = (Conversation) conv2;
        return Long.compare(conversation2.getUpdateAt(), conversation1.getUpdateAt());
    }
}
