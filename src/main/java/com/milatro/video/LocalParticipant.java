package com.milatro.video;

/**
 * This client in a room, with its permissions.
 */
public class LocalParticipant {
    public final String userId;
    public boolean permissionControlRoom;
    public boolean permissionPublish;
    public boolean permissionSubscribe;

    public LocalParticipant(String userId) {
        this.userId = userId;
    }
}
