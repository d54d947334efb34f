/*
 * Adds a CUSTOM_NAME table holding a name, sex and length under its own ID. It also adds a
 * nullable CUSTOM_NAME_ID column on FAVORITE that points into that table. Finally it imports an
 * extra English data resource unless the default locale's language is Portuguese.
 */
package telnotia.babynames.persistence.migrations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

import telnotia.babynames.R;
import telnotia.babynames.persistence.AppUtils;
import telnotia.babynames.persistence.DbMigration;

public class CustomNameMigration extends DbMigration {

    public CustomNameMigration(Context context) {
        super(context);
    }

    @Override
    public void apply(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE CUSTOM_NAME ( " +
            "ID INTEGER NOT NULL CONSTRAINT PK_CUSTOM_NAME PRIMARY KEY, " +
            "NAME VARCHAR(100) NOT NULL, " +
            "SEX INTEGER NOT NULL, " +
            "LENGTH INTEGER NOT NULL" +
            ")");

        // The added column has no default, so FAVORITE rows that already exist get NULL here.
        db.execSQL("ALTER TABLE FAVORITE ADD CUSTOM_NAME_ID INTEGER "
            + "CONSTRAINT FK_FAVORITE_CUSTOM_NAME REFERENCES CUSTOM_NAME(ID)");

        // Ignore for Portuguese...
        if (!"pt".equals(AppUtils.lowerOrNull((Locale.getDefault()).getLanguage()))) {
            // If lowerOrNull yields null, "pt".equals is false and the English data is still
            // imported.
            importData(db, context.getResources().openRawResource(R.raw.data_enus_v6));
        }

    }
}
