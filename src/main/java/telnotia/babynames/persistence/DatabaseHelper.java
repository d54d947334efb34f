/*
 * Opens the app's SQLite database file and brings its schema and data to the current version by
 * running numbered migrations in sequence. onCreate treats a new database as version 0 and hands
 * off to onUpgrade. onUpgrade walks each version after the old one up to the new one, asks
 * createMigration for the step that produces that version, and applies it to the same database
 * handle. Versions with no mapped migration are logged and skipped, and downgrades leave the
 * database untouched.
 */
package telnotia.babynames.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import telnotia.babynames.persistence.migrations.CustomNameMigration;
import telnotia.babynames.persistence.migrations.CustomParamsMigration;
import telnotia.babynames.persistence.migrations.InitialSchemaMigration;
import telnotia.babynames.persistence.migrations.NameDataV2Migration;
import telnotia.babynames.persistence.migrations.NameDataV3Migration;
import telnotia.babynames.persistence.migrations.NameDataV4Migration;
import telnotia.babynames.persistence.migrations.NameDataV5Migration;
import telnotia.babynames.persistence.migrations.NameDataV8Migration;
import telnotia.babynames.persistence.migrations.PositionMigration;
import telnotia.babynames.persistence.migrations.ReadTableMigration;

/**
 * Manages the creation and migration of the database for this app.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/** Latest version of the database. */
	public static final int DB_VERSION = 10;
	/**
	 * Kept so that every migration created by createMigration gets the same context.
	 */
	private Context context;

	public DatabaseHelper(Context context) {
		// The version passed here is compared with the stored one to decide whether onCreate or
		// onUpgrade runs.
		super(context, "babynames.db", null, DatabaseHelper.DB_VERSION);
		this.context = context;
	}


	/**
	 * Case N returns the step that moves the database from version N-1 to N, so a new version
	 * needs both a case here and a higher DB_VERSION; unknown numbers return null.
	 */
	private DbMigration createMigration(int version) {
		switch (version) {
		case 1: return new InitialSchemaMigration(this.context);
		case 2: return new CustomParamsMigration(this.context);
		case 3: return new NameDataV2Migration(this.context);
		case 4: return new NameDataV3Migration(this.context);
		case 5: return new NameDataV4Migration(this.context);
		case 6: return new NameDataV5Migration(this.context);
		case 7: return new CustomNameMigration(this.context);
		case 8: return new ReadTableMigration(this.context);
		case 9: return new NameDataV8Migration(this.context);
		case 10: return new PositionMigration(this.context);
		default: return null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// simply run all migrations
		this.onUpgrade(db, 0, DatabaseHelper.DB_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Starting one past oldVersion keeps steps that already ran from running again; for
		// example, upgrading from 8 to 10 runs versions 9 and 10 only.
		for (int version = (oldVersion + 1); version <= newVersion; version++) {
			final String msg = "Upgrading from version " + (version - 1) + " to " + version + "...";
			Log.i(DatabaseHelper.class.getSimpleName(), msg);
			DbMigration mig = this.createMigration(version);
			if (mig != null) {
				mig.apply(db);
			}
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// downgrades are ignored, no migrations are run
	}
}
