/*
 * Moves outgoing signaling messages from any caller to the connection on one consumer thread.
 * enqueue adds to pendingMessages, and run takes them in arrival order. Each is sent at once when
 * a dispatcher is set and the client is connected. Otherwise it is parked in deferredMessages,
 * which nothing in this class reads again.
 */
package unnamed;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;

public final class MessageQueueThread extends Thread {
    public final LinkedBlockingQueue pendingMessages = new LinkedBlockingQueue();
    public final LinkedBlockingQueue deferredMessages = new LinkedBlockingQueue();
    public boolean running = false;
    public ConnectionThread dispatcher;
    public MilatroClient client;

    public MessageQueueThread(MilatroClient client) {
        this.client = client;
    }


    public final void enqueue(SignalingMessage message) {
        try {
            pendingMessages.put(message);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void run() {
        // A second run() call while the loop is active returns at once.
        if (running) {
            return;
        }

        running = true;
        while (running) {
            try {
                // Blocks until a message arrives; an interrupt is logged and the loop waits again.
                SignalingMessage msg = (SignalingMessage) pendingMessages.take();
                if (dispatcher != null && client.isConnected()) {
                    dispatcher.send(msg);
                    continue;
                }

                // authentication messages may go out before the client is connected
                if (msg.type != MessageType.AUTHEN.value) {
                    deferredMessages.put(msg);
                } else if (dispatcher != null && dispatcher.isOpen()) {
                    dispatcher.send(msg);
                } else {
                    deferredMessages.put(msg);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
