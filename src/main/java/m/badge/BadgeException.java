package m.badge;

/**
 * Thrown when no launcher accepts a badge update.
 */
public class BadgeException extends Exception {

    public BadgeException(String message) {
        super(message);
    }
}
