/*
 * Pairs a kind of change with the chat object it affects; DELETE is the only kind, and both parts
 * are fixed at construction.
 */
package com.milatro.messaging;

/**
 * A change made to a stored chat object.
 */
public class MilatroChange {
    public enum Type {
        DELETE
    }

    private final Type type;
    private final MilatroObject object;

    public MilatroChange(Type type, MilatroObject object) {
        this.type = type;
        this.object = object;
    }

    public Type getType() {
        return type;
    }

    public MilatroObject getObject() {
        return object;
    }
}
