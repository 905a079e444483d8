// Stand-in for the Flutter embedding's BinaryMessenger: channels pass plain Java objects, no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Receives a message for one channel; the reply is null when nothing handles it. */
    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    /** A null handler removes the channel's handler, as in Flutter. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /** Sends a message from the platform to the Dart side of the channel. */
    void send(String channel, Object message, BinaryReply callback);
}
