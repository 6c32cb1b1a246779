package com.milatro.messaging;

/**
 * Common base of the chat objects (messages, conversations, users).
 */
public abstract class MilatroObject {
}
