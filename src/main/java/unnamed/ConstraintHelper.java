/*
 * Appends one key/value pair to a WebRTC media constraints list, which must be mutable.
 */
package unnamed;

import org.webrtc.MediaConstraints;

import java.util.List;

public final class ConstraintHelper {

    public static void add(String key, String value, List<MediaConstraints.KeyValuePair> constraints) {
        constraints.add(new MediaConstraints.KeyValuePair(key, value));
    }
}
