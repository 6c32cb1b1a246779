/*
 * Sorts conversations by getUpdateAt() in descending order, so an updateAt of 200 comes before
 * 100. Equal times compare as 0.
 */
package unnamed;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

public final class ConversationUpdateAtComparator implements Comparator {
    @Override
    public int compare(Object conv1, Object conv2) {
        Conversation conversation1 = (Conversation) conv1;
        Conversation conversation2 = (Conversation) conv2;
        return Long.compare(conversation2.getUpdateAt(), conversation1.getUpdateAt());
    }
}
