/*
 * Adds a LEVEL column to FAVORITE and creates a READ table with the same name and origin
 * references. It indexes those columns on both tables, then imports name data for the device
 * language. SQLite allows a NOT NULL added column only with a non-null default, so existing
 * favorites start at level 0.
 */
package telnotia.babynames.persistence.migrations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

import telnotia.babynames.R;
import telnotia.babynames.persistence.AppUtils;
import telnotia.babynames.persistence.DbMigration;

/**
 * Table to hold read names.
 */
public class ReadTableMigration extends DbMigration {

    public ReadTableMigration(Context context) {
        super(context);
    }

    @Override
    public void apply(final SQLiteDatabase db) {
        // Add a column to the favorites...
        db.execSQL("ALTER TABLE FAVORITE ADD LEVEL INTEGER NOT NULL DEFAULT 0");
        // Add a table for reads
        db.execSQL("CREATE TABLE READ ( "
            + "ID INTEGER CONSTRAINT PK_READ PRIMARY KEY AUTOINCREMENT, "
            + " NAME_ID INTEGER CONSTRAINT FK_READ_NAME REFERENCES NAME(ID), "
            + " ORIGIN_ID INTEGER CONSTRAINT FK_READ_ORIGIN REFERENCES ORIGIN(ID)"
            + ");");
        // Add some indices...
        db.execSQL("CREATE INDEX IDX_FAVORITE_NAME ON FAVORITE (NAME_ID);");
        db.execSQL("CREATE INDEX IDX_FAVORITE_ORIGIN ON FAVORITE (ORIGIN_ID);");
        db.execSQL("CREATE INDEX IDX_READ_NAME ON READ (NAME_ID);");
        db.execSQL("CREATE INDEX IDX_READ_ORIGIN ON READ (ORIGIN_ID);");

        // Import the language-specific name data
        if ("pt".equals(AppUtils.lowerOrNull((Locale.getDefault()).getLanguage()))) {
            // Unlike the data migrations that skip Portuguese devices, this one gives them their
            // own import. A null language still takes the English branch.
            importData(db, context.getResources().openRawResource(R.raw.data_ptbr_v3));
        } else {
            importData(db, context.getResources().openRawResource(R.raw.data_enus_v7));
        }
    }
}
