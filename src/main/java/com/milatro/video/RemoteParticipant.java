package com.milatro.video;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Another member of a room; tracks holds its tracks by server id.
 */
public class RemoteParticipant {
    private final String id;
    public final Map<String, MilatroVideoTrack> tracks = new ConcurrentHashMap<>();

    public RemoteParticipant(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
