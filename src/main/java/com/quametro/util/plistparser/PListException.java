package com.quametro.util.plistparser;

/**
 * Thrown when a text is not a readable XML property list.
 */
public class PListException extends Exception {

    public PListException(String message) {
        super(message);
    }

    public PListException(String message, Throwable cause) {
        super(message, cause);
    }
}
