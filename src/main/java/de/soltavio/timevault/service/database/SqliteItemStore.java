/*
 * Stores items as rows of an SQLite "images" table and keeps each image's bytes in a separate file
 * under the app's files directory, named from the row id. The constructor creates the image
 * directory and opens the database on a background AsyncTask. Every method that touches the
 * database first calls awaitDatabase, which blocks on a lock condition until that task sets ready
 * or records initError. Image files carry a two-byte header, then the data with its first 4096
 * bytes xor-encoded, and openImage reverses this. Images still held in a row's data blob are moved
 * into a file the first time they are opened or measured.
 */
package de.soltavio.timevault.service.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import de.soltavio.timevault.AsyncResult;
import de.soltavio.timevault.TimeVaultException;
import de.soltavio.timevault.service.Item;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class SqliteItemStore implements ItemStore {

	/**
	 * The format used to store a date in the DB.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/**
	 * The SQLite db where everything is stored.
	 */
	private SQLiteDatabase db;

	/**
	 * The directory where all image files are stored.
	 */
	private File imageDir;

	/**
	 * Signals, that the database has been successfully opened.
	 */
	private boolean ready = false;

	/**
	 * Contains an error, if opening the database raised one
	 */
	private Throwable initError = null;

	/**
	 * The lock object used for signaling, when the database has been
	 * initialized.
	 */
	private ReentrantLock lock = new ReentrantLock();
	/**
	 * Signalled once by the background open, after success or failure alike; awaitDatabase waits
	 * on it while holding lock.
	 */
	private Condition dbReady = lock.newCondition();

	/**
	 * Returns before the database is open; callers block later in awaitDatabase, not here.
	 */
	public SqliteItemStore(Context context) {
		openDatabase(context);
	}

	/**
	 * Convert a date to a String.
	 */
	private static String formatDate(Date date) {
		return dateFormat.format(date);
	}

	/**
	 * A missing file is not an error, and the result of delete is not checked, so a failed delete
	 * is not reported.
	 */
	private void deleteImageFile(long id) {
		File image = imageFile(id);
		if (image.exists()) {
			image.delete();
		}
	}

	/**
	 * Get the (possibly not yet existing) file for an items image.
	 */
	private File imageFile(long id) {
		// Example: id 42 yields "img00000042"; ids wider than eight digits just give longer names.
		return new File(imageDir, String.format(Locale.ENGLISH, "img%08d", id));
	}

	/**
	 * This opens the database. It will be done in a background task.
	 */
	private void openDatabase(final Context context) {
		// create image directory
		imageDir = new File(context.getFilesDir(), "images");
		// The result of mkdir is ignored because it is false when the directory already exists;
		// the isDirectory check decides.
		imageDir.mkdir();
		if (!imageDir.isDirectory()) {
			throw new RuntimeException("cannot create directory "
					+ imageDir.getAbsolutePath());
		}
		new AsyncTask<SQLiteDatabase, Void, AsyncResult<Boolean>>() {
			@Override
			protected AsyncResult<Boolean> doInBackground(
					SQLiteDatabase... params) {
				try {
					SQLiteOpenHelper dh = new ItemDatabaseHelper(context,
							"data.sqlite", null);
					db = dh.getWritableDatabase();
					// ready is set only after db is assigned, so a waiter that sees ready can use
					// db.
					ready = true;
					return new AsyncResult<Boolean>(true);
				} catch (Exception ex) {
					initError = ex;
					return new AsyncResult<Boolean>(ex);
				} finally {
					// The signal must run on both success and failure; otherwise awaitDatabase
					// would wait forever after a failed open.
					try {
						lock.lock();
						dbReady.signalAll();
					} finally {
						lock.unlock();
					}
				}

			}

			@Override
			protected void onPostExecute(AsyncResult<Boolean> result) {
				// Besides reaching waiters through initError, an open error is rethrown on the
				// thread that runs onPostExecute.
				if (result.getError() != null) {
					throw new RuntimeException(result.getError());
				}
			}

		}.execute(new SQLiteDatabase[] { db });
	}

	/**
	 * Parse a timestamp from the DB.
	 */
	private static Date parseDate(String str) throws ParseException {
		return dateFormat.parse(str);
	}

	/**
	 * Extract an image from the DB to a file.
	 */
	private void extractImage(long id) throws IOException {
		// Extraction must not replace an existing file; openImage and getImageSize check for the
		// file before calling.
		if (imageFile(id).exists()) {
			throw new RuntimeException("cannot overwrite image file");
		}
		awaitDatabase();
		boolean hasData = false;
		Cursor cursor = db.query("images", new String[] { "data" }, "id="
				+ id, null, null, null, null);
		try {
			// A row with a null or empty blob leaves hasData false, so no file is written and the
			// blob is left as it is.
			if (cursor.moveToNext()) {
				byte[] data = cursor.getBlob(0);
				if (data != null && data.length > 0) {
					writeImageFile(id, new ByteArrayInputStream(data));
					hasData = true;
				}
			}
		} catch (IllegalStateException e) {
			// ignore
		} finally {
			cursor.close();
		}
		// The blob is cleared only after the file was written, since writeImageFile throws before
		// hasData is set, so the image always stays in at least one place.
		if (hasData) {
			ContentValues cv = new ContentValues();
			cv.put("data", (byte[]) null);
			db.update("images", cv, "id=" + id, null);
		}
	}

	/**
	 * Really delete an item and all of its data.
	 */
	private void deleteItem(long id) {
		awaitDatabase();
		try {
			// The row is deleted inside the transaction, and the image file is removed before the
			// commit.
			db.beginTransaction();
			db.delete("images", "id = " + id, null);
			deleteImageFile(id);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Delete an item and all of its data, if it has been marked as deleted and
	 * no online backup is requested or pending.
	 */
	private void removeIfDeleted(Item item) {
		// All three conditions are needed: a deleted item whose backup status is still online is
		// kept, so getCleanupItems keeps returning it.
		if (item.isDeleted() && !item.isOnlineBackupRequested()
				&& item.getOnlineBackup() == Item.OnlineBackupStatus.noBackupRequested) {
			deleteItem(item.getId());
		}
	}

	/**
	 * Write image data to file.
	 */
	private void writeImageFile(long id, InputStream stream) throws IOException {
		// write image file
		File target = imageFile(id);
		try (OutputStream out = new FileOutputStream(target)) {
			copyXorEncoded(out, stream);
		}
	}

	/**
	 * Wait until the database has been opened.
	 */
	private void awaitDatabase() {
		try {
			lock.lock();
			// The loop guards against spurious wakeups and returns at once if the open has already
			// finished.
			while (!ready && initError == null) {
				dbReady.await();
			}
		} catch (InterruptedException e) {
			// The database is not there yet, so the caller cannot go on.
			Thread.currentThread().interrupt();
			throw new RuntimeException("interrupted while waiting for database", e);
		} finally {
			lock.unlock();
		}
		// After a failed open, every call gets a new RuntimeException wrapping the same stored
		// error.
		if (initError != null) {
			throw new RuntimeException(
					"main thread: error waiting for database. database error",
					initError);
		}
	}

	/**
	 * Copy data from an InputStream to an OutputStream. A two-byte header is
	 * written first, and the first bytes of the data are xor-encoded.
	 */
	private void copyXorEncoded(OutputStream out, InputStream in)
			throws IOException {
		// The file holds the bytes 0xee and 0xcc, then the data with its first XORMAX bytes xor-ed
		// with XORVAL; openImage checks the header and undoes the xor. Because xor counts across
		// reads, with two full 4096-byte reads only the first buffer is changed.
		final int BUFSIZE = 4096;
		final int XORMAX = 4096;
		final byte XORVAL = (byte) 0xf1;
		out.write(0xee);
		out.write(0xcc);
		int xor = 0;
		byte[] buf = new byte[BUFSIZE];
		int r;
		while ((r = in.read(buf, 0, BUFSIZE)) > 0) {
			for (int i = 0; xor < XORMAX && i < BUFSIZE; ++i, ++xor) {
				buf[i] ^= XORVAL;
			}
			out.write(buf, 0, r);
		}
	}

	@Override
	public List<Item> getCleanupItems() {
		List<Item> result = new ArrayList<Item>();
		awaitDatabase();
		// Selects deleted rows plus rows whose stored backup ordinal is neither online nor
		// noBackupRequested, so the rows depend on the enum's ordinal order staying fixed.
		Cursor cursor = db
				.query("images",
						new String[] { "id", "submitTime", "showTime", "thumb",
								"shown", "showEndTimeMode", "notify",
								"onlineBackup", "onlineBackupRequested",
								"deleted" },
						"(deleted=1) OR (onlineBackup NOT IN ("
								+ Item.OnlineBackupStatus.online.ordinal()
								+ ","
								+ Item.OnlineBackupStatus.noBackupRequested
										.ordinal() + "))", null, null, null,
						null);
		while (cursor.moveToNext()) {
			long id = cursor.getInt(0);
			// A row whose dates fail to parse is skipped, unlike getAllItems, where the
			// ParseException ends the call.
			try {
				result.add(new Item(id, parseDate(cursor.getString(1)),
						parseDate(cursor.getString(2)), null,
						cursor.getBlob(3), cursor.getInt(4), cursor.getInt(5),
						cursor.getInt(6), cursor.getInt(7), cursor.getInt(8),
						cursor.getInt(9)));
			} catch (ParseException e) {
				// ignore
			}
		}
		cursor.close();
		return result;
	}

	@Override
	public void markDeleted(Item item) {
		// The file goes first, then the deleted flag is stored; removeIfDeleted drops the row only
		// when no backup is requested or present, otherwise the row stays for cleanup.
		item.setDeleted(true);
		deleteImageFile(item.getId());
		update(item);
		removeIfDeleted(item);
	}

	@Override
	public List<Item> getAllItems() throws ParseException {
		List<Item> result = new ArrayList<Item>();
		awaitDatabase();
		// Only non-deleted rows, ordered by the showTime text; with this date format, string order
		// follows time order when the stored zone offsets are equal.
		Cursor cursor = db.query(
				"images",
				new String[] { "id", "submitTime", "showTime", "thumb",
						"shown", "showEndTimeMode", "notify", "onlineBackup",
						"onlineBackupRequested", "deleted" }, "deleted=0",
				null, null, null, "showTime DESC");
		while (cursor.moveToNext()) {
			long id = cursor.getInt(0);
			result.add(new Item(id, parseDate(cursor.getString(1)),
					parseDate(cursor.getString(2)), null, cursor.getBlob(3),
					cursor.getInt(4), cursor.getInt(5), cursor.getInt(6),
					cursor.getInt(7), cursor.getInt(8), cursor.getInt(9)));
		}
		cursor.close();
		return result;
	}

	@Override
	public InputStream openImage(long id) throws IOException {
		File target = imageFile(id);
		if (!target.exists()) {
			extractImage(id);
		}
		final InputStream in = new FileInputStream(target);
		int high = in.read();
		int low = in.read();
		if (high != 0xee || low != 0xcc) {
			in.close();
			throw new IOException("bad image data");
		}
		// Example: a 100-byte file gives xor = 98, so all data is decoded up front; a file over
		// 4098 bytes decodes 4096 bytes and streams the rest as stored.
		int xor = Math.min(4096, (int) target.length() - 2);
		final byte[] buffer = new byte[xor];
		if (in.read(buffer, 0, xor) != xor) {
			in.close();
			throw new IOException("cannot read file");
		}
		for (int i = 0; i < xor; ++i) {
			buffer[i] = (byte) (buffer[i] ^ 0xf1);
		}
		// The wrapper serves the decoded prefix from buffer, then hands reads on to the file
		// stream.
		return new InputStream() {

			int pos = 0;

			@Override
			public int read() throws IOException {
				if (pos < buffer.length) {
					return buffer[pos++] & 0xff;
				} else {
					return in.read();
				}
			}

			@Override
			public void close() throws IOException {
				super.close();
				in.close();
			}

			@Override
			public int read(byte[] dest, int offset, int length)
					throws IOException {
				int r = 0;
				while (pos < buffer.length && length > r) {
					dest[offset++] = buffer[pos++];
					++r;
				}
				// If the buffer is used up and the file is at its end, r stays 0 and the -1 from
				// the file is returned as end of stream; a read that got some buffered bytes
				// returns their count instead.
				if (length > r) {
					int n = in.read(dest, offset, length - r);
					if (n > 0) {
						r += n;
					} else if (r == 0) {
						r = n;
					}
				}
				return r;
			}
		};
	}

	@Override
	public void save(Item item) throws TimeVaultException, IOException {
		// Rules: a new item (id -1) needs a temp image file, a temp file must hold at least 10
		// bytes, and an existing item cannot be given a new image.
		if (item.getTmpImageFile() == null && item.getId() == -1) {
			throw new TimeVaultException("empty image");
		}
		if (item.getTmpImageFile() != null && item.getTmpImageFile().length() < 10) {
			throw new TimeVaultException("corrupt image");
		}
		if (item.getId() != -1 && item.getTmpImageFile() != null) {
			throw new TimeVaultException("updating item with new image is not allowed");
		}
		awaitDatabase();
		ContentValues cv = new ContentValues();
		cv.put("submitTime", formatDate(item.getSubmitTime()));
		cv.put("showTime", formatDate(item.getShowTime()));
		// Unlike update, save writes thumb but not the deleted column, so a new row takes its
		// default of 0.
		cv.put("thumb", item.getThumb());
		cv.put("shown", item.isShown());
		cv.put("showEndTimeMode", item.getShowEndTimeMode().ordinal());
		cv.put("notify", item.isNotify());
		cv.put("onlineBackup", item.getOnlineBackup().ordinal());
		cv.put("onlineBackupRequested", item.isOnlineBackupRequested());
		try {
			db.beginTransaction();
			if (item.getId() != -1) {
				db.update("images", cv, "id = " + item.getId(), null);
			} else {
				// insertOrThrow returns the new row id, which also names the image file, so the
				// insert must come before the file is written.
				item.setId(db.insertOrThrow("images", null, cv));
			}
			if (item.getTmpImageFile() != null) {
				try (InputStream in = new FileInputStream(item.getTmpImageFile())) {
					writeImageFile(item.getId(), in);
				}
				// The temp file reference is cleared only after the image file was written.
				item.clearTmpImageFile();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public long getImageSize(long id) throws IOException {
		File target = imageFile(id);
		if (!target.exists()) {
			extractImage(id);
		}
		// Subtracts the two-byte header; yields 0 when the file holds only the header or does not
		// exist, as after extracting a row without data.
		return target.length() > 2 ? target.length() - 2 : 0;
	}

	@Override
	public void update(Item item) {
		awaitDatabase();
		ContentValues cv = new ContentValues();
		cv.put("submitTime", formatDate(item.getSubmitTime()));
		cv.put("showTime", formatDate(item.getShowTime()));
		cv.put("shown", item.isShown());
		cv.put("showEndTimeMode", item.getShowEndTimeMode().ordinal());
		cv.put("notify", item.isNotify());
		cv.put("onlineBackup", item.getOnlineBackup().ordinal());
		cv.put("onlineBackupRequested", item.isOnlineBackupRequested());
		cv.put("deleted", item.isDeleted());
		db.update("images", cv, "id = " + item.getId(), null);
	}

	@Override
	public void updateOnlineBackup(Item item) {
		awaitDatabase();
		ContentValues cv = new ContentValues();
		cv.put("onlineBackup", item.getOnlineBackup().ordinal());
		db.update("images", cv, "id = " + item.getId(), null);
		// A status change can make a deleted item removable, for example once it returns to
		// noBackupRequested with no backup requested, when the row and file are deleted.
		removeIfDeleted(item);
	}
}
