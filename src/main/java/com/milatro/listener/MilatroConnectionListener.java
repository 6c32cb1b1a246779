/*
 * Receives a client's connection events: state changes flagged as reconnects or not, errors,
 * requests for a fresh token, topic messages and incoming calls.
 */
package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;

import org.json.JSONObject;

public interface MilatroConnectionListener {
    void onConnectionConnected(MilatroClient client, boolean isReconnecting);

    void onConnectionDisconnected(MilatroClient client, boolean isReconnecting);

    void onConnectionError(MilatroClient client, MilatroError error);

    void onRequestNewToken(MilatroClient client);

    void onTopicMessage(String from, JSONObject msg);

    /** A call to this user; answer, hangup or reject it. */
    void onIncomingCall2(MilatroCall2 call);
}
