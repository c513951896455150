/*
 * Contract for the vault's item store. Items are listed, fetched, added, saved and removed, and
 * their content is opened as a stream by id. Each item has an unlock time, which computeUnlockTime
 * can derive from an UnlockDelayMode and an upper bound. canUnlock checks an item and unlock opens
 * it, and getAvailability gives the reason when unlocking cannot go ahead. Listeners hear of item
 * changes, additions and removals.
 */
package de.soltavio.timevault.service;

import de.soltavio.timevault.TimeVaultException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.List;

public interface TimeVaultStore {

    enum UnlockAvailability {
        yes,
        noBecauseOfNoNetwork,
        noBecauseOfNoInternet,
        noBecauseOfPossibleCheating,
        notSure
    }

    interface TimeVaultListener {
        void onItemChanged(Item item, int index);

        void onItemAdded(Item item);

        void onItemRemoved(Item item);
    }

    String getUid();

    void open();

    void load();

    void save(Item item) throws IOException;

    void shutdown();

    Item getItem(long id);

    List<Item> listItems() throws ParseException;

    void addItem(Item item);

    void removeItem(Item item);

    long getUnlockTime(Item item);

    long computeUnlockTime(UnlockDelayMode mode, long randomMax);

    boolean canUnlock(Item item) throws TimeVaultException, IOException;

    void unlock(Item item) throws TimeVaultException, IOException;

    InputStream openStream(long id) throws IOException;

    long getTrueTime();

    UnlockAvailability getAvailability();

    void addListener(TimeVaultListener listener);

    void removeListener(TimeVaultListener listener);

    void refresh();

    void flush();
}
