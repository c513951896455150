package de.soltavio.timevault.service.database;

import de.soltavio.timevault.TimeVaultException;
import de.soltavio.timevault.service.Item;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.List;

/**
 * Items are addressed by their numeric id. An item with id -1 has not been saved yet, and save
 * assigns its id. Implementations may block each call until their storage is ready.
 */
public interface ItemStore {

	/**
	 * Get all items, which must be cleaned up. These are items, which are
	 * marked as deleted or which online backup did not work.
	 */
	List<Item> getCleanupItems();

	/**
	 * Mark an item as deleted. The actual data may or may not be deleted at the
	 * same time. Only once the online backup has been done, the data will be
	 * truly removed.
	 */
	void markDeleted(Item item);

	/**
	 * Get all non-deleted items.
	 */
	List<Item> getAllItems() throws ParseException;

	/**
	 * Open an image. This really returns an stream to the internal file.
	 */
	InputStream openImage(long id) throws IOException;

	/**
	 * Save an item. Either a new one or replace an existing one.
	 */
	void save(Item item) throws TimeVaultException, IOException;

	/**
	 * Get the size of an image.
	 */
	long getImageSize(long id) throws IOException;

	/**
	 * Update an item. That is, update all fields, but do not change the image.
	 */
	void update(Item item);

	/**
	 * Update the online backup status. The status is contained within the item.
	 */
	void updateOnlineBackup(Item item);

}
