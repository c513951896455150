/*
 * A unit of work that TimeVaultServiceConnector runs on the bound store.
 */
package de.soltavio.timevault.service;

public abstract class StoreTask {
    public abstract void execute(TimeVaultStore store);
}
