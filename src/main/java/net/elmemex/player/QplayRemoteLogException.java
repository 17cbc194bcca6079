/*
 * Passes only a message up to its parent QplayException.
 */
package net.elmemex.player;

public class QplayRemoteLogException extends QplayException {
    public QplayRemoteLogException(String s) {
        super(s);
    }
}
