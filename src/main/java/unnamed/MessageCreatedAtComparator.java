package unnamed;

import com.milatro.messaging.Message;

import java.util.Comparator;

/**
 * Orders messages oldest first. A message whose getCreatedAt() is 0 is ordered by localTime instead, so
 * unsent local messages still get a place.
 */
public final class MessageCreatedAtComparator implements Comparator {

    @Override
    public int compare(Object msg1, Object msg2) {
        Message message1 = (Message) msg1;
        Message message2 = (Message) msg2;
        long createdAt1 = message1.getCreatedAt() == 0 ? message1.localTime : message1.getCreatedAt();
        long createdAt2 = message2.getCreatedAt() == 0 ? message2.localTime : message2.getCreatedAt();
        // For example, 1000 against 2000 gives -1, so the 1000 message comes first.
        return Long.compare(createdAt1, createdAt2);
    }


}
