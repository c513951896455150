/*
 * Receives each item whose backup status changed and was stored.
 */
package de.soltavio.timevault.service.backup;

import de.soltavio.timevault.service.Item;

public interface BackupListener {
    void onItemChanged(Item item);
}
