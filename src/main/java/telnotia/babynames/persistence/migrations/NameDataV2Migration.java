/*
 * Applies version 2 of the name data. It picks Portuguese or English data from the device's
 * default language, imports the matching raw resource, and then adds a fixed set of id-pair links
 * for that language only. The Portuguese branch also sets the sex code of two entries to
 * Sex.UNISSEX's code.
 */
package telnotia.babynames.persistence.migrations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

import shared.core.model.Sex;

import telnotia.babynames.R;
import telnotia.babynames.persistence.AppUtils;
import telnotia.babynames.persistence.DbMigration;

/**
 * V2 of name database.
 */
public class NameDataV2Migration extends DbMigration {

    public NameDataV2Migration(Context context) {
        super(context);
    }

    private void addEnglishLinks(final SQLiteDatabase db) {
        insertRelatedName(db, 415, 1060);
        insertRelatedName(db, 415, 1061);
        insertRelatedName(db, 265, 1065);
        insertRelatedName(db, 656, 1067);
        insertRelatedName(db, 267, 1072);
        insertRelatedName(db, 928, 1075);
        insertRelatedName(db, 7, 1078);
        insertRelatedName(db, 638, 1078);
        insertRelatedName(db, 20, 1093);
        insertRelatedName(db, 448, 1098);
        insertRelatedName(db, 384, 1086);
    }

    private void addPortugueseLinks(final SQLiteDatabase db) {
        insertRelatedName(db, 1361, 1454);
        insertRelatedName(db, 421, 511);
        insertRelatedName(db, 421, 512);
        insertRelatedName(db, 347, 346);
        insertRelatedName(db, 347, 344);
        insertRelatedName(db, 8, 2373);

        // Ten different ids are each passed with 3888 as the second argument.
        insertRelatedName(db, 1854, 3888);
        insertRelatedName(db, 3862, 3888);
        insertRelatedName(db, 3860, 3888);
        insertRelatedName(db, 249, 3888);
        insertRelatedName(db, 899, 3888);
        insertRelatedName(db, 1891, 3888);
        insertRelatedName(db, 13, 3888);
        insertRelatedName(db, 393, 3888);
        insertRelatedName(db, 10, 3888);
        insertRelatedName(db, 1382, 3888);

        // 82 is paired in both directions with 671, 672 and 1972, while 2296 is paired only as the
        // first argument with 82.
        insertRelatedName(db, 671, 82);
        insertRelatedName(db, 672, 82);
        insertRelatedName(db, 1972, 82);
        insertRelatedName(db, 2296, 82);
        insertRelatedName(db, 82, 671);
        insertRelatedName(db, 82, 672);
        insertRelatedName(db, 82, 1972);

        updateSex(db, 682, Sex.UNISSEX.getCode());
        updateSex(db, 2615, Sex.UNISSEX.getCode());
    }

    @Override
    public void apply(final SQLiteDatabase db) {
        // Only a default language equal to "pt" after lowerOrNull selects Portuguese. Any other
        // language, or a null result (since "pt".equals(null) is false), takes the English branch.
        if (!"pt".equals(AppUtils.lowerOrNull((Locale.getDefault()).getLanguage()))) {
            importData(db, context.getResources().openRawResource(R.raw.data_enus_v2));
            addEnglishLinks(db);
        } else {
            importData(db, context.getResources().openRawResource(R.raw.data_ptbr_v2));
            addPortugueseLinks(db);
        }
    }
}
