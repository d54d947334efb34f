/*
 * Builds the first schema of origins, names, name-origin and related-name link tables, and
 * favorites. It then loads name data for the current language and indexes the lookup columns.
 * apply creates the tables in an order where each REFERENCES target already exists. It imports
 * from the raw resource chosen by dataResourceId, and only then builds indexes.
 */
package telnotia.babynames.persistence.migrations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import telnotia.babynames.R;
import telnotia.babynames.persistence.AppUtils;
import telnotia.babynames.persistence.DbMigration;

/**
 * Initial schema.
 */
public class InitialSchemaMigration extends DbMigration {

    public InitialSchemaMigration(Context context) {
        super(context);
    }

    private String originTableSql() {
        return new StringBuilder()
            .append("CREATE TABLE ORIGIN (")
            .append(" ID INTEGER CONSTRAINT PK_ORIGIN PRIMARY KEY, ")
            .append(" NAME VARCHAR(50) NOT NULL ")
            .append("); ")
            .toString();
    }

    /**
     * SEX and POPLRTY may be null, while every imported row must supply NAME, MEANING and LENGTH.
     */
    private String nameTableSql() {
        return new StringBuilder()
            .append("CREATE TABLE NAME (")
            .append(" ID INTEGER CONSTRAINT PK_NAME PRIMARY KEY, ")
            .append(" NAME VARCHAR(100) NOT NULL, ")
            .append(" SEX INTEGER, ")
            .append(" MEANING VARCHAR(5000) NOT NULL, ")
            .append(" POPLRTY INTEGER, ")
            .append(" LENGTH INTEGER NOT NULL ")
            .append("); ")
            .toString();
    }

    /**
     * AUTOINCREMENT stops SQLite from reusing IDs of deleted link rows. ORIGIN and NAME use plain
     * INTEGER primary keys, which alias the rowid.
     */
    private String nameOriginTableSql() {
        return new StringBuilder()
            .append("CREATE TABLE NAME_ORIGIN (")
            .append(" ID INTEGER CONSTRAINT PK_NAME_ORIGIN PRIMARY KEY AUTOINCREMENT, ")
            .append(" NAME_ID INTEGER NOT NULL CONSTRAINT FK_NAME_ORIGIN_NAME REFERENCES NAME(ID), ")
            .append(" ORIGIN_ID INTEGER NOT NULL CONSTRAINT FK_NAME_ORIGIN_ORIGIN REFERENCES ORIGIN(ID) ")
            .append("); ")
            .toString();
    }

    /**
     * Links one NAME row to another, since both columns refer to NAME(ID). apply indexes NAME_ID
     * for lookups by the source name.
     */
    private String relatedNameTableSql() {
        return new StringBuilder()
            .append("CREATE TABLE RELATED_NAME (")
            .append(" ID INTEGER CONSTRAINT PK_RELATED_NAME PRIMARY KEY AUTOINCREMENT, ")
            .append(" NAME_ID INTEGER NOT NULL CONSTRAINT FK_RELNAME_NAME REFERENCES NAME(ID), ")
            .append(" RELATED_ID INTEGER NOT NULL CONSTRAINT FK_RELNAME_RELATED REFERENCES NAME(ID) ")
            .append("); ")
            .toString();
    }

    /**
     * Both references are nullable, so a favorite row may point at a name, an origin or neither.
     */
    private String favoriteTableSql() {
        return new StringBuilder()
            .append("CREATE TABLE FAVORITE (")
            .append(" ID INTEGER CONSTRAINT PK_FAVORITE PRIMARY KEY AUTOINCREMENT, ")
            .append(" NAME_ID INTEGER CONSTRAINT FK_FAVORITE_NAME REFERENCES NAME(ID), ")
            .append(" ORIGIN_ID INTEGER CONSTRAINT FK_FAVORITE_ORIGIN REFERENCES ORIGIN(ID) ")
            .append("); ")
            .toString();
    }

    /**
     * "pt" picks the Portuguese file and any other language the English one. If currentLanguage
     * throws, the error is printed and the English file is used. A null result makes the String
     * switch throw NullPointerException, which lands in the same English fallback.
     */
    private int dataResourceId() {
        try {
            switch (AppUtils.currentLanguage()) {
                case "pt":
                    return R.raw.data_ptbr_v1;
                case "en":
                default:
                    return R.raw.data_enus_v1;
            }
        } catch (Throwable err) {
            err.printStackTrace();
        }
        return R.raw.data_enus_v1;
    }

    @Override
    public void apply(final SQLiteDatabase db) {
        db.execSQL(originTableSql());
        db.execSQL(nameTableSql());
        db.execSQL(nameOriginTableSql());
        db.execSQL(relatedNameTableSql());
        db.execSQL(favoriteTableSql());
        // The indexes are built after the import, so inserting each row does not also have to
        // update them.
        importData(db, context.getResources().openRawResource(dataResourceId()));
        db.execSQL("CREATE INDEX IDX_NAME_ORIGIN ON NAME_ORIGIN (NAME_ID);");
        db.execSQL("CREATE INDEX IDX_RELATED_NAME ON RELATED_NAME (NAME_ID);");
        db.execSQL("CREATE INDEX IDX_NAME_NAME ON NAME (NAME);");
        db.execSQL("CREATE INDEX IDX_NAME_LENGTH ON NAME (LENGTH);");
        db.execSQL("CREATE INDEX IDX_NAME_POPLRTY ON NAME (POPLRTY);");
    }
}
