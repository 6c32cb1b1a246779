package com.milatro.messaging;

/**
 * A live-chat request waiting for this agent's answer; timedOut is set once answering timed out.
 */
public class ChatRequest extends MilatroObject {
    public String convId;
    public boolean timedOut;
}
