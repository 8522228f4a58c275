/*
 * Stand-in for the Flutter embedding's method call handler: answers the calls on one channel.
 */
package unnamed;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}
