package de.soltavio.timevault.service.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This class creates and updates the DB schema.
 * 
 */
class ItemDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Create a new SQLite database helper.
	 */
	ItemDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory) {
		// Raising this version needs a matching step at the end of onUpgrade.
		super(context, name, factory, 10);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// create completely new database
		db.execSQL("CREATE TABLE images ("
				+ "id INTEGER,"
				+ "submitTime TEXT,"
				+ "showTime TEXT,"
				+ "data BLOB," + "PRIMARY KEY(id))");
		// A new database gets the version-1 table and then runs every upgrade step, so new and
		// upgraded databases end up with the same schema. New columns therefore belong only in
		// onUpgrade.
		onUpgrade(db, 1, 10);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		db.execSQL("PRAGMA foreign_keys = true;");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// from 2 to 3: add thumbnails
		if (oldVersion < 3) {
			db.execSQL("ALTER TABLE images ADD COLUMN thumb BLOB");
		}
		
		// from 3 to 4: Add column 'shown'
		if (oldVersion < 4) {
			db.execSQL("ALTER TABLE images ADD COLUMN shown INT");
		}
		
		// from 4 to 5: Add column 'showEndTimeMode'
		if (oldVersion < 5) {
			db.execSQL("ALTER TABLE images ADD COLUMN showEndTimeMode INT");
		}
		
		// from 5 to 6: Add column 'notify'
		if (oldVersion < 6) {
			db.execSQL("ALTER TABLE images ADD COLUMN notify INT NOT NULL DEFAULT 0");
		}
		
		// from 6 to 7: Add column 'onlineBackup'
		if (oldVersion < 7) {
			db.execSQL("ALTER TABLE images ADD COLUMN onlineBackup INT NOT NULL DEFAULT 0");
		}
		
		// from 7 to 8: recreate the table with an autoincrement id, make submit and show time mandatory
		if (oldVersion < 8) {
			db.execSQL("BEGIN");
			// A row with NULL submitTime, showTime or thumb makes this copy fail its NOT NULL
			// constraint.
			db.execSQL("CREATE TABLE images_new (" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"submitTime TEXT NOT NULL," +
					"showTime TEXT NOT NULL," +
					"data BLOB," +
					"thumb BLOB NOT NULL," +
					"shown INTEGER," +
					"showEndTimeMode INTEGER," +
					"notify INTEGER NOT NULL," +
					"onlineBackup INTEGER NOT NULL)");
			db.execSQL("INSERT INTO images_new " +
					"SELECT id, submitTime, showTime, data, thumb, shown, showEndTimeMode, notify, onlineBackup FROM images");
			db.execSQL("DROP TABLE images");
			db.execSQL("ALTER TABLE images_new RENAME TO images");
			db.execSQL("COMMIT");
		}
		
		// from 8 to 9: Add column 'onlineBackupRequested'
		if (oldVersion < 9) {
			// NOT NULL needs a DEFAULT here, because existing rows receive that value.
			db.execSQL("ALTER TABLE images ADD COLUMN onlineBackupRequested INT NOT NULL DEFAULT 0");
		}

		// from 9 to 10: Add column 'deleted'
		if (oldVersion < 10) {
			db.execSQL("ALTER TABLE images ADD COLUMN deleted INT NOT NULL DEFAULT 0");
		}
	}

}
