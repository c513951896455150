/*
 * Checked throwable that carries only a message, so callers must catch it or declare it.
 */
package de.soltavio.timevault;

public class TimeVaultException extends Throwable {
    public TimeVaultException(String message) {
        super(message);
    }
}
