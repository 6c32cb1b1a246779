/*
 * Publishes a user's profile as one queued step on the client's executor. It takes a fresh request
 * id, files a UserAddListener under that id in the shared statusListeners map, and then sends the
 * update with the same id.
 */
package com.milatro;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.User;

import unnamed.ClientRequests;
import unnamed.MilatroGlobals;

/**
 * Sends this user's profile; UserAddListener stores it once the server took it.
 */
public final class ClientUserTask implements Runnable {
    public final MilatroClient client;
    public final User user;
    public final StatusListener listener;

    public ClientUserTask(MilatroClient client, User user, StatusListener listener) {
        this.client = client;
        this.user = user;
        this.listener = listener;
    }

    @Override
    public final void run() {
        int requestId = MilatroGlobals.nextRequestId();
        // This is registered before the request goes out, so a quick reply still finds its
        // listener. UserAddListener receives this task, which gives it client, user and listener.
        MilatroGlobals.statusListeners.put(requestId, new UserAddListener(this, user));
        ClientRequests.updateChatUserInfo(client, requestId, user);
    }
}
