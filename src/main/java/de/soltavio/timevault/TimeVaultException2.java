package de.soltavio.timevault;

/**
 * This extends Throwable, not Exception, so catch (Exception e) does not catch it.
 */
class TimeVaultException2 extends Throwable {
    TimeVaultException2(String message) {
        super(message);
    }
}
