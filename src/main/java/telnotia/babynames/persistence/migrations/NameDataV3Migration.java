/*
 * Adds the third batch of English name data plus three related-name links, skipping both when the
 * default locale's language is Portuguese.
 */
package telnotia.babynames.persistence.migrations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

import telnotia.babynames.R;
import telnotia.babynames.persistence.AppUtils;
import telnotia.babynames.persistence.DbMigration;

/**
 * V3 for English names.
 */
public class NameDataV3Migration extends DbMigration {

    public NameDataV3Migration(Context context) {
        super(context);
    }

    /**
     * The numbers are NAME IDs passed to insertRelatedName. apply calls this only after the
     * import, so rows added by that resource can be linked, and 814 gets two related names.
     */
    private void addLinks(final SQLiteDatabase db) {
        insertRelatedName(db, 259, 1135);
        insertRelatedName(db, 814, 1150);
        insertRelatedName(db, 814, 1151);
    }

    @Override
    public void apply(final SQLiteDatabase db) {
        // Ignore for Portuguese...
        if (!"pt".equals(AppUtils.lowerOrNull((Locale.getDefault()).getLanguage()))) {
            importData(db, context.getResources().openRawResource(R.raw.data_enus_v3));
            addLinks(db);
        }
    }
}
