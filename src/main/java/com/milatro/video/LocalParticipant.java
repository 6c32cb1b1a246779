package com.milatro.video;

/**
 * This client in a room, with its permissions: b control the room, c publish, d subscribe.
 */
public class LocalParticipant {
    public final String userId;
    public boolean b;
    public boolean c;
    public boolean d;

    public LocalParticipant(String userId) {
        this.userId = userId;
    }
}
