/*
 * Ways an unlock delay is chosen, passed to computeUnlockTime.
 */
package de.soltavio.timevault.service;

public enum UnlockDelayMode {
    none, random, random_tend_late, random_tend_soon
}
