/*
 * Imports the fifth English name data resource and adds four related-name links. It does neither
 * when the default locale's language is Portuguese.
 */
package telnotia.babynames.persistence.migrations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

import telnotia.babynames.R;
import telnotia.babynames.persistence.AppUtils;
import telnotia.babynames.persistence.DbMigration;

/**
 * V5 for English names.
 */
public class NameDataV5Migration extends DbMigration {

    public NameDataV5Migration(Context context) {
        super(context);
    }

    /**
     * The numbers are NAME IDs for insertRelatedName. apply runs this after the import, so IDs
     * added by that resource can be linked, and 184 gets two related names.
     */
    private void addLinks(final SQLiteDatabase db) {
        insertRelatedName(db, 50, 1614);
        insertRelatedName(db, 184, 1735);
        insertRelatedName(db, 184, 2048);
        insertRelatedName(db, 379, 2049);
    }

    @Override
    public void apply(final SQLiteDatabase db) {
        if (!"pt".equals(AppUtils.lowerOrNull((Locale.getDefault()).getLanguage()))) {
            importData(db, context.getResources().openRawResource(R.raw.data_enus_v5));
            addLinks(db);
        }
    }
}
