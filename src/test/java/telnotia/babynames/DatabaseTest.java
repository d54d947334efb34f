/*
 * Checks the persistence layer directly against a Robolectric SQLite database: an upgrade from
 * schema version 7 that keeps old rows, the name query with its sex, origin, read and text
 * filters, positions saved per filter combination, and the tab-separated data reader with its
 * error cases. Expected sizes come from SQL counts run next to the dao calls, so they follow the
 * bundled data.
 */
package telnotia.babynames;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import shared.core.entities.BabyName;
import shared.core.entities.OriginItem;
import shared.core.model.DataReader;
import shared.core.model.FavoriteLevel;
import shared.core.model.FavoriteSource;
import shared.core.model.ImportedData;
import shared.core.model.ReadKind;
import shared.core.model.Sex;
import telnotia.babynames.persistence.DatabaseHelper;
import telnotia.babynames.persistence.NameDao;
import telnotia.babynames.persistence.SortField;
import telnotia.babynames.persistence.SortOrder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static telnotia.babynames.TestSupport.queryLong;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NameDao dao = new NameDao(context);

    /**
     * Lists names for one filter combination, sorted by name, so the exact lists asserted below
     * depend on alphabetical order; a null filter is left out of the query.
     */
    private List<String> names(Sex sex, OriginItem origin, ReadKind readKind, String text) {
        List<String> result = new ArrayList<>();
        for (BabyName name : dao.listNames(sex, origin, readKind, text, SortOrder.NAME, 1000, 0)) {
            result.add(name.getName());
        }
        return result;
    }

    private static InputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void upgradeRunsOnlyTheMissingMigrations() {
        context.getDatabasePath("babynames.db").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("babynames.db"), null);
        // Builds the schema and data of version 7 only; setting version 7 afterwards makes the
        // dao's first open run just the steps from 7 to 10, as the user_version check confirms.
        new DatabaseHelper(context).onUpgrade(db, 0, 7);
        db.setVersion(7);
        // A favorite row written the old way, with only a name id, which must read back as a plain
        // favorite after the upgrade.
        db.execSQL("INSERT INTO FAVORITE (NAME_ID) VALUES (265)");
        long before = queryLong(db, "SELECT COUNT(*) FROM NAME");
        db.close();

        assertEquals(FavoriteLevel.FAVORITE, dao.getFavoriteLevel(265, FavoriteSource.NAME));
        assertEquals(10, queryLong("PRAGMA user_version"));
        // The later steps are expected to add six names, Ivy among them exactly once.
        assertEquals(before + 6, queryLong("SELECT COUNT(*) FROM NAME"));
        assertEquals(1, queryLong("SELECT COUNT(*) FROM NAME WHERE NAME = 'Ivy'"));
        dao.markRead(dao.findNameById(265));
        dao.savePosition(12, Sex.MALE, null, null, SortOrder.NAME, false, false);
        assertEquals(12, dao.findPosition(Sex.MALE, null, null, SortOrder.NAME, false, false));
    }

    @Test
    public void queryNamesCombinesItsFilters() {
        OriginItem irish = null;
        for (OriginItem origin : dao.listOriginsSorted(SortField.NAME, 100, 0)) {
            if (origin.getName().equals("Irish")) {
                irish = origin;
            }
        }
        // The male filter also takes unisex names, which is why the SQL counts sex codes 1 and 3.
        assertEquals(queryLong("SELECT COUNT(*) FROM NAME WHERE SEX IN (1, 3)"), names(Sex.MALE, null, null, null).size());
        List<String> irishMales = names(Sex.MALE, irish, null, null);
        assertTrue(irishMales.contains("Sean") && irishMales.contains("Riley") && !irishMales.contains("Nora"));
        // With no sex filter, the Irish list holds the male and unisex names plus the two
        // female-only ones.
        assertEquals(names(null, irish, null, null).size(), irishMales.size() + 2); // Siobhan and Nora

        dao.markRead(dao.findNameById(22)); // Sean
        assertEquals(List.of("Sean"), names(Sex.MALE, irish, ReadKind.READ, null));
        assertTrue(!names(Sex.MALE, irish, ReadKind.UNREAD, null).contains("Sean"));
        // The text filter matches from the start regardless of case, so lowercase q finds Quinn.
        assertEquals(List.of("Quinn"), names(Sex.FEMALE, irish, null, "q"));
        assertEquals(List.of("Sean", "Siobhan"), names(null, irish, null, "S"));
        // Only Sean is read, and his name does not start with r, so combining all four filters
        // leaves nothing.
        assertEquals(List.of(), names(Sex.MALE, irish, ReadKind.READ, "r"));
    }

    @Test
    public void positionsAreKeptPerFilter() {
        OriginItem origin = new OriginItem();
        origin.setId(2);
        // Saving again for the same filters replaces 5 with 6; a change in any argument, down to
        // the two booleans, gives a separate entry, and a combination never saved gives -1.
        dao.savePosition(5, Sex.FEMALE, null, null, SortOrder.POPULARITY, false, false);
        dao.savePosition(7, Sex.FEMALE, origin, ReadKind.UNREAD, SortOrder.POPULARITY, false, false);
        dao.savePosition(9, Sex.UNISSEX, null, null, null, true, true);
        dao.savePosition(6, Sex.FEMALE, null, null, SortOrder.POPULARITY, false, false);

        assertEquals(6, dao.findPosition(Sex.FEMALE, null, null, SortOrder.POPULARITY, false, false));
        assertEquals(7, dao.findPosition(Sex.FEMALE, origin, ReadKind.UNREAD, SortOrder.POPULARITY, false, false));
        assertEquals(9, dao.findPosition(Sex.UNISSEX, null, null, null, true, true));
        assertEquals(-1, dao.findPosition(Sex.UNISSEX, null, null, null, true, false));
        assertEquals(-1, dao.findPosition(Sex.FEMALE, null, null, SortOrder.NAME, false, false));
    }

    @Test
    public void dataReaderReadsRecordsAndRejectsBadOnes() throws IOException {
        // One origin record, a blank line that is skipped, and one name record, with fields split
        // by tabs: the origin ids 4,2 become an int array, the empty related field an empty array,
        // and the length 6 matches the six letters of Oliver.
        ImportedData data = DataReader.read(text("O\t4\tLatin\n\nN\t11\tOliver\t1\t22\t4,2\t\tOlive tree\n"));
        assertEquals("Latin", data.getOrigins().get(0).getName());
        assertEquals(Sex.MALE, data.getNames().get(0).getSex());
        assertEquals(6, data.getNames().get(0).getLength());
        assertArrayEquals(new int[]{4, 2}, data.getNames().get(0).getOriginIds());
        assertArrayEquals(new int[0], data.getNames().get(0).getRelatedIds());

        // An unknown record type, a name line one field short and a non-numeric id must each raise
        // IOException; fail reports the input that was accepted.
        for (String bad : new String[]{"X\t1\tWho\n", "N\t1\tOliver\t1\t22\t4\t\n", "O\tfour\tLatin\n"}) {
            try {
                DataReader.read(text(bad));
                fail(bad);
            } catch (IOException expected) {
            }
        }
    }
}
