// Stand-in for the Flutter embedding's DartExecutor: the messenger between the platform's channel
// handlers and the Dart side (here whoever registers a Dart-side handler, such as the host runner).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> platformHandlers = new HashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) platformHandlers.remove(channel);
        else platformHandlers.put(channel, handler);
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = dartHandlers.get(channel);
        if (handler != null) handler.onMessage(message, callback == null ? reply -> { } : callback);
        else if (callback != null) callback.reply(null);
    }

    /** Dart side: where the platform's messages for the channel go. */
    public void setDartMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) dartHandlers.remove(channel);
        else dartHandlers.put(channel, handler);
    }

    /** Dart side: sends a message to the platform handler; null reply when there is none. */
    public void sendToPlatform(String channel, Object message, BinaryReply reply) {
        BinaryMessageHandler handler = platformHandlers.get(channel);
        if (handler != null) handler.onMessage(message, reply);
        else reply.reply(null);
    }
}
