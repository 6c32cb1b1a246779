package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;

import org.json.JSONObject;

public interface MilatroConnectionListener {
    void onConnectionConnected(MilatroClient client, boolean isReconnecting);

    void onConnectionDisconnected(MilatroClient client, boolean isReconnecting);

    void onConnectionError(MilatroClient client, MilatroError error);

    void onRequestNewToken(MilatroClient client);

    void onTopicMessage(String from, JSONObject msg);
}
