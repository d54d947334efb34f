/*
 * Creates POSITION, which stores one list position per FILTERS string. Because FILTERS is the
 * primary key, saving a position for a filter string that already has one must update or replace
 * that row rather than insert a second.
 */
package telnotia.babynames.persistence.migrations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import telnotia.babynames.persistence.DbMigration;

/**
 * Table to hold the user position on the list.
 */
public class PositionMigration extends DbMigration {

    public PositionMigration(Context context) {
        super(context);
    }

    @Override
    public void apply(final SQLiteDatabase db) {
        db.execSQL(new StringBuilder()
                .append("CREATE TABLE POSITION (")
                .append(" FILTERS VARCHAR(100) CONSTRAINT PK_POSITION PRIMARY KEY, ")
                .append(" POSITION INTEGER NOT NULL ")
                .append("); ")
                .toString());
    }
}
