// Stand-in for the Flutter embedding's EventChannel. Dart sends MethodCall("listen"/"cancel");
// events go back through BinaryMessenger.send as ["success", event], ["error", code, message,
// details] or ["end"].
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;

public class EventChannel {
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, new EventSink() {
                    @Override
                    public void success(Object event) {
                        messenger.send(name, Arrays.asList("success", event), null);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        messenger.send(name, Arrays.asList("error", errorCode, errorMessage, errorDetails), null);
                    }

                    @Override
                    public void endOfStream() {
                        messenger.send(name, Collections.singletonList("end"), null);
                    }
                });
            } else {
                // Any method other than listen lands here, and a cancel always succeeds in this
                // stub; Flutter answers unknown methods as not implemented and errors a cancel
                // with no active stream.
                handler.onCancel(call.arguments);
            }
            reply.reply(Arrays.asList("success", null));
        });
    }
}
