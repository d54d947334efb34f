/*
 * Provides the common base for database migrations: each subclass implements apply against an open
 * SQLiteDatabase and can call the protected helpers to write rows. importData parses a stream with
 * DataReader and loads it in a fixed order: all origins, then all names, then the NAME_ORIGIN
 * links, then the RELATED_NAME links. Link rows are therefore written only after every name and
 * origin row exists. Every insert uses insertOrThrow, so a duplicate key or other constraint
 * failure raises an exception instead of being silently dropped.
 */
package telnotia.babynames.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import shared.core.model.DataReader;
import shared.core.model.ImportedData;
import shared.core.model.NameRecord;
import shared.core.model.OriginRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * Base for all DB migrations.
 */
public abstract class DbMigration {
	/**
	 * Available to subclasses, for example to open input streams for importData.
	 */
	protected Context context;

	public DbMigration(Context context) {
		this.context = context;
	}

	public abstract void apply(SQLiteDatabase db);

	///// helper methods

	protected void insertNameOrigin(SQLiteDatabase db, int nameId, int originId) {
		ContentValues cv = new ContentValues();
		cv.put("NAME_ID", nameId);
		cv.put("ORIGIN_ID", originId);
		db.insertOrThrow("NAME_ORIGIN", null, cv);
	}

	protected void insertRelatedName(SQLiteDatabase db, int nameId, int relatedId) {
		ContentValues cv = new ContentValues();
		cv.put("NAME_ID", nameId);
		cv.put("RELATED_ID", relatedId);
		db.insertOrThrow("RELATED_NAME", null, cv);
	}

	protected void insertName(SQLiteDatabase db, NameRecord n) {
		ContentValues cv = new ContentValues();
		cv.put("ID", n.getId());
		cv.put("NAME", n.getName());
		// The sex is stored as its numeric code, not as the enum itself.
		cv.put("SEX", n.getSex().getCode());
		cv.put("MEANING", n.getMeaning());
		cv.put("LENGTH", n.getLength());
		cv.put("POPLRTY", n.getPopularity());
		db.insertOrThrow("NAME", null, cv);
	}

	protected void insertOrigin(SQLiteDatabase db, OriginRecord o) {
		ContentValues cv = new ContentValues();
		cv.put("ID", o.getId());
		cv.put("NAME", o.getName());
		db.insertOrThrow("ORIGIN", null, cv);
	}

	protected void updateSex(SQLiteDatabase db, int nameId, int sexCode) {
		// Both values are ints, so the concatenated SQL contains only digits for them.
		db.execSQL("UPDATE NAME SET SEX = " + sexCode + " WHERE ID = " + nameId);
	}

	protected void importData(SQLiteDatabase db, InputStream input) {
		ImportedData data;
		try {
			data = DataReader.read(input);

			for (OriginRecord origin : data.getOrigins()) {
				this.insertOrigin(db, origin);
			}

			Collection<NameRecord> names = data.getNames();
			for (NameRecord name : names) {
				this.insertName(db, name);
			}

			// This runs as a separate pass so that links are written only once every name row is
			// present, including names that come later in the collection.
			for (NameRecord name : names) {
				// A null id list means the name has no links, and nothing is inserted for it.
				if (name.getOriginIds() != null) {
					for (int originId : name.getOriginIds()) {
						this.insertNameOrigin(db, name.getId(), originId);
					}
				}
			}

			for (NameRecord name : names) {
				if (name.getRelatedIds() != null) {
					for (int relatedId : name.getRelatedIds()) {
						this.insertRelatedName(db, name.getId(), relatedId);
					}
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			// apply declares no checked exceptions, so the failure is rethrown unchecked, which
			// also aborts the surrounding create or upgrade.
			throw new RuntimeException("Error importing data.", e);
		}
	}

}
