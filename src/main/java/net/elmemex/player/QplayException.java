/*
 * Checked exception holding a message and/or cause; Player records task-lock relaunch failures to
 * Crashlytics with it.
 */
package net.elmemex.player;

public class QplayException extends Exception {
    public QplayException() {
        super();
    }

    public QplayException(String message) {
        super(message);
    }

    public QplayException(String message, Throwable cause) {
        super(message, cause);
    }

    public QplayException(Throwable cause) {
        super(cause);
    }
}
