/*
 * Creates CUSTOM_PARAMS, a name-to-value store where NAME is the primary key, so a second row with
 * the same name is rejected and VALUE may be null.
 */
package telnotia.babynames.persistence.migrations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import telnotia.babynames.persistence.DbMigration;

/**
 * Table to hold custom parameters.
 */
public class CustomParamsMigration extends DbMigration {

    public CustomParamsMigration(Context context) {
        super(context);
    }

    @Override
    public void apply(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE CUSTOM_PARAMS ( " +
            "NAME VARCHAR(50) NOT NULL CONSTRAINT PK_BOARD PRIMARY KEY, " +
            "VALUE VARCHAR(500)" +
            ")");
    }

}
