/*
 * Stand-in for the Flutter embedding's method channel result: the one answer a call sends back
 * to the UI's side.
 */
package unnamed;

public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
