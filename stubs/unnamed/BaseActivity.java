/*
 * Stand-in for the Flutter embedding's activity, which no reachable registry serves. It keeps the
 * handlers of this side's named method channels, lets the UI's side call a channel and read its
 * answer, and hands calls from this side to a handler the UI's side set for a channel.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity extends Activity {
    private final Map<String, MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, MethodCallHandler> uiHandlers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureChannels();
    }

    /** Registers this side's channel handlers once the activity is created. */
    protected void configureChannels() {
    }

    public final void setMethodCallHandler(String channel, MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public final MethodCallHandler getMethodCallHandler(String channel) {
        return handlers.get(channel);
    }

    /** The UI's side calls a channel of this side; a channel with no handler is not implemented. */
    public final Reply callChannel(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** The UI's side listens for calls from this side on a channel. */
    public final void setUiHandler(String channel, MethodCallHandler handler) {
        uiHandlers.put(channel, handler);
    }

    /** Calls the UI's side; nothing happens when it has no handler for the channel. */
    public final void invokeMethod(String channel, String method, Object arguments) {
        MethodCallHandler handler = uiHandlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(new MethodCall(method, arguments), new Reply());
        }
    }

    /** The answer a call got: a success value, an error code and message, or not implemented. */
    public static final class Reply implements MethodResult {
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }

        @Override
        public String toString() {
            if (notImplemented) {
                return "not implemented";
            }
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : "success: " + value;
        }
    }
}
