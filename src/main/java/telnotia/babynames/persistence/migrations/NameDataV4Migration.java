/*
 * Imports the fourth English name data resource only when the default locale's language is not
 * Portuguese, so on a Portuguese device this migration changes nothing. A null result from
 * lowerOrNull counts as not Portuguese.
 */
package telnotia.babynames.persistence.migrations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

import telnotia.babynames.R;
import telnotia.babynames.persistence.AppUtils;
import telnotia.babynames.persistence.DbMigration;

/**
 * V4 for English names.
 */
public class NameDataV4Migration extends DbMigration {

    public NameDataV4Migration(Context context) {
        super(context);
    }

    @Override
    public void apply(final SQLiteDatabase db) {
        if (!"pt".equals(AppUtils.lowerOrNull((Locale.getDefault()).getLanguage()))) {
            importData(db, context.getResources().openRawResource(R.raw.data_enus_v4));
        }
    }
}
