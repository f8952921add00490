// Stand-in for Flutter's BinaryMessenger (the engine's dartExecutor): routes messages between the
// platform side and the Dart side. A message from the Dart side reaches the handler registered for
// its channel and the reply comes back; what the platform side sends is kept for the Dart side.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {

    public interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    public interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final Map<String, List<ByteBuffer>> sent = new HashMap<>();

    public synchronized void setMessageHandler(String channel, BinaryMessageHandler handler) {
        handlers.put(channel, handler);
    }

    /** The platform side sends to Dart: kept for the Dart side to read. */
    public synchronized void send(String channel, ByteBuffer message) {
        sent.computeIfAbsent(channel, c -> new ArrayList<>()).add(message);
    }

    /** What the platform side has sent on a channel, oldest first. */
    public synchronized List<ByteBuffer> sentOn(String channel) {
        return new ArrayList<>(sent.getOrDefault(channel, new ArrayList<>()));
    }

    /** The Dart side sends: the channel's handler gets it; with none, the reply is null. */
    public void handleMessageFromDart(String channel, ByteBuffer message, BinaryReply reply) {
        BinaryMessageHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
