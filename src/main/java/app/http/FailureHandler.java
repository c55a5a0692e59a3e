/*
 * Decides, for each failed request, whether dispatching ignores it, retries it or stops.
 */
package app.http;

public interface FailureHandler {

    public static enum FailureAction { IGNORE, RETRY, STOP }

    FailureAction onFailure(int statusCode, Throwable throwable);

}
