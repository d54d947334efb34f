/*
 * Exercises the names list under Robolectric, reached as a user reaches it through the main
 * screen's cards: paging and the position kept per filter, the sort orders, read marks and their
 * filters, the accent-insensitive prefix search, the favorite made from a typed name, and a row's
 * details screen. Expected sizes are checked against SQL counts over the NAME table, so they
 * follow the bundled data.
 */
package telnotia.babynames;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import shared.core.entities.BabyName;
import shared.core.model.Sex;
import telnotia.babynames.activities.MainActivity;
import telnotia.babynames.activities.NameActivity;
import telnotia.babynames.activities.NamesActivity;
import telnotia.babynames.persistence.NameDao;
import telnotia.babynames.persistence.SortOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telnotia.babynames.TestSupport.*;

@RunWith(RobolectricTestRunner.class)
public class NamesActivityTest {

    private final NameDao dao = new NameDao(RuntimeEnvironment.getApplication());

    /** Opens the names screen of the main screen's card at the given position (0 Girls, 1 Boys, 2 All). */
    private static ActivityController<NamesActivity> open(int card) throws InterruptedException {
        MainActivity main = start(MainActivity.class, new Intent()).get();
        row((RecyclerView) main.findViewById(R.id.card_list), card).performClick();
        // The card click only records the intent, so the names screen is started here with that
        // same intent and its extras.
        return start(NamesActivity.class, shadowOf(main).getNextStartedActivity());
    }

    private static RecyclerView list(NamesActivity activity) {
        return activity.findViewById(R.id.name_list);
    }

    private static void type(NamesActivity activity, String text) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.edit_filter_name)).setText(text);
        settle();
    }

    private static long count(String where) {
        // The condition is pasted into the SQL as given; count("1") counts every name.
        return queryLong("SELECT COUNT(*) FROM NAME WHERE " + where);
    }

    @Test
    public void girlsListPagesAndKeepsItsPosition() throws Exception {
        ActivityController<NamesActivity> controller = open(0);
        RecyclerView list = list(controller.get());
        assertEquals("Female", controller.get().getTitle());
        // A page holds 30 names, and the list starts in popularity order with Olivia.
        assertEquals(30, list.getAdapter().getItemCount());
        assertEquals("Olivia", titles(list).get(0)); // the most popular first

        scrollToEnd(list);
        assertEquals(60, list.getAdapter().getItemCount());
        scrollToEnd(list);
        List<String> names = titles(list);
        // After the second scroll every female and unisex name is loaded, each once.
        assertEquals(count("SEX IN (2, 3)"), names.size());
        assertEquals(names.size(), new HashSet<>(names).size());
        assertTrue(names.contains("Harper") && !names.contains("William"));

        // Asking for row 20 must scroll the list, which the check that the first visible position
        // is above 0 confirms.
        row(list, 20);
        int position = firstVisible(list);
        assertTrue(position > 0);
        controller.pause().stop().destroy();
        // Reopening Girls after the screen is destroyed returns to the saved position; Boys, a
        // different filter, starts at the top.
        assertEquals(position, firstVisible(list(open(0).get())));
        assertEquals(0, firstVisible(list(open(1).get()))); // another filter keeps its own position
    }

    @Test
    public void sortOrdersReorderTheListAndAreKept() throws Exception {
        NamesActivity names = open(2).get();
        Menu menu = menu(names);
        int[] items = {R.id.action_order_by_name, R.id.action_order_by_name_reverse, R.id.action_more_popular,
                R.id.action_less_popular, R.id.action_shorter, R.id.action_longer};
        // The expected first name for each sort item, in the same order as the items.
        String[] firsts = {"Aidan", "Zoe", "Olivia", "Xavier", "Ava", "Charlotte"};
        for (int i = 0; i < items.length; i++) {
            select(names, menu, items[i]);
            assertEquals(firsts[i], titles(list(names)).get(0));
            // The item for the order in effect is disabled.
            assertFalse(menu.findItem(items[i]).isEnabled());
        }
        // The last choice, longer names first, is stored and used when All is opened again.
        assertEquals(SortOrder.LENGTH_REV, dao.getLastOrder());
        assertEquals("Charlotte", titles(list(open(2).get())).get(0));
    }

    @Test
    public void readIconAndReadFiltersWork() throws Exception {
        NamesActivity names = open(2).get();
        RecyclerView list = list(names);
        ImageView icon = row(list, 0).findViewById(R.id.img_read);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // Each click flips the read mark of row 0: the icon changes and one READ row appears, the
        // next click removes the row, and the third leaves the name read.
        icon.performClick();
        settle();
        assertEquals(R.drawable.letter_open_ltgrey, shadowOf(((ImageView) row(list, 0).findViewById(R.id.img_read)).getDrawable()).getCreatedFromResId());
        assertEquals(1, queryLong("SELECT COUNT(*) FROM READ"));
        icon.performClick();
        settle();
        assertEquals(0, queryLong("SELECT COUNT(*) FROM READ"));
        icon.performClick();
        settle();

        Menu menu = menu(names);
        // Selecting the unread item hides unread names and leaves only Olivia; selecting it again
        // restores them, and hiding read names instead is kept for the next opening.
        select(names, menu, R.id.action_unread); // only read names
        assertEquals(Arrays.asList("Olivia"), titles(list));
        select(names, menu, R.id.action_unread);
        select(names, menu, R.id.action_read); // only unread names, kept for next time
        names = open(2).get();
        list = list(names);
        assertFalse(titles(list).contains("Olivia"));

        // names read while loaded stay until reload, and the next page neither skips nor repeats one
        row(list, 0).findViewById(R.id.img_read).performClick();
        row(list, 1).findViewById(R.id.img_read).performClick();
        scrollToEnd(list);
        scrollToEnd(list);
        scrollToEnd(list);
        List<String> all = titles(list);
        assertEquals(count("1") - 1, all.size());
        assertEquals(all.size(), new HashSet<>(all).size());
    }

    @Test
    public void searchListsNamesStartingWithTheTextIgnoringAccents() throws Exception {
        NamesActivity names = open(2).get();
        select(names, menu(names), R.id.action_filter);
        assertEquals(View.VISIBLE, names.findViewById(R.id.filter_layout).getVisibility());

        // e also finds names starting with é, and the title shows the text capitalized.
        type(names, "e");
        List<String> found = titles(list(names));
        assertEquals(count("NAME LIKE 'e%' OR NAME LIKE 'é%'"), found.size());
        assertTrue(found.contains("Élise") && found.contains("Emma"));
        assertEquals("All names > E", names.getTitle());
        ((EditText) names.findViewById(R.id.edit_filter_name)).setText("é");
        // é was set without settling, so its load may still be running when em is typed; only
        // names starting with em must end up shown.
        type(names, "em"); // typed on while the load of "é" still runs: its names are dropped
        assertEquals(count("NAME LIKE 'em%'"), titles(list(names)).size());
        // An accent in the typed text is ignored too, so éli also finds Elizabeth and Eliza.
        type(names, "éli");
        assertEquals(Arrays.asList("Elizabeth", "Élise", "Eliza"), titles(list(names)));
        // The parenthesis and dot around Ol must not stop the match with Olivia, Oliver and Olive.
        type(names, "(Ol.");
        assertEquals(Arrays.asList("Olivia", "Oliver", "Olive"), titles(list(names)));

        // With no match the empty layout appears, and its message and button show the text
        // capitalized.
        type(names, "zelda");
        assertEquals(View.VISIBLE, names.findViewById(R.id.name_empty_list_layout).getVisibility());
        assertTrue(((TextView) names.findViewById(R.id.txt_msg_name_not_found)).getText().toString().contains("starting with \"Zelda\""));
        assertEquals("Keep \"Zelda\" as a favorite", ((TextView) names.findViewById(R.id.btn_favorite_custom_name)).getText());

        // Closing the filter hides it, clears the text and brings back the unfiltered first page
        // of 30.
        names.findViewById(R.id.btn_close_filter).performClick();
        settle();
        assertEquals(View.GONE, names.findViewById(R.id.filter_layout).getVisibility());
        assertEquals("", ((EditText) names.findViewById(R.id.edit_filter_name)).getText().toString());
        assertEquals(30, list(names).getAdapter().getItemCount());
    }

    @Test
    public void aTypedNameIsKeptAsAFavoriteAndShown() throws Exception {
        NamesActivity girls = open(0).get();
        type(girls, "zelda");
        // On Girls the typed name is saved at once as a female favorite, and its details screen
        // opens with a fixed meaning for names the user created.
        girls.findViewById(R.id.btn_favorite_custom_name).performClick();
        settle();
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        NameActivity details = next(girls, NameActivity.class);
        assertEquals("Zelda", ((BabyName) details.getIntent().getSerializableExtra("NAME")).getName());
        assertEquals("Created by you", ((TextView) details.findViewById(R.id.txt_meaning)).getText());
        assertEquals(Sex.FEMALE.getCode(), queryLong("SELECT SEX FROM CUSTOM_NAME WHERE NAME = 'Zelda'"));
        assertEquals(1, queryLong("SELECT COUNT(*) FROM FAVORITE WHERE CUSTOM_NAME_ID IS NOT NULL"));

        // on All the sex is asked first; the same name is not created twice
        NamesActivity all = open(2).get();
        // On All a dialog asks for the sex first, and its positive button gives male, as Rex
        // shows; ZELDA in capitals is not stored a second time.
        type(all, "ZELDA");
        all.findViewById(R.id.btn_favorite_custom_name).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, queryLong("SELECT COUNT(*) FROM CUSTOM_NAME"));
        type(all, "rex");
        all.findViewById(R.id.btn_favorite_custom_name).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Sex.MALE.getCode(), queryLong("SELECT SEX FROM CUSTOM_NAME WHERE NAME = 'Rex'"));
    }

    @Test
    public void aNameRowOpensItsDetails() throws Exception {
        NamesActivity girls = open(0).get();
        row(list(girls), 0).performClick();
        NameActivity details = next(girls, NameActivity.class);
        // The details title joins the list's title and the name, and related names are joined with
        // a comma.
        assertEquals("Female > Olivia", details.getTitle());
        assertEquals("Olive tree", ((TextView) details.findViewById(R.id.txt_meaning)).getText());
        assertEquals("Latin", ((TextView) details.findViewById(R.id.txt_origins)).getText());
        assertEquals("Olive, Oliver", ((TextView) details.findViewById(R.id.txt_related_names)).getText());
    }
}
